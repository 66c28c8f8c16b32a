package com.hp.systinet.configuration;

/**
 * Creates the scopes of configuration properties. A scope is written as {@code <domain>/<user>}.
 */
public class ConfigurationScopeFactory {

    private static final ConfigurationScopeFactory INSTANCE = new ConfigurationScopeFactory();

    private static final String CURRENT_DOMAIN = "default";

    public static ConfigurationScopeFactory instance() {
        return INSTANCE;
    }

    /**
     * @return the scope of the user in the current domain
     */
    public String getCurrentDomainUserScope(String user) {
        return CURRENT_DOMAIN + "/" + user;
    }
}
