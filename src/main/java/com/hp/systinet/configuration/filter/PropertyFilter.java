package com.hp.systinet.configuration.filter;

/**
 * Filter of configuration properties as they are loaded or saved.
 */
public interface PropertyFilter {

    /**
     * @return the value to keep, or null to drop the property
     */
    <T> T process(String propertyName, T propertyValue);
}
