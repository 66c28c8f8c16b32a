package com.hp.systinet.configuration.command;

/**
 * Looks up the property of the given name in the given scope.
 */
public class GetCommand {

    private final String scope;

    private final String propertyName;

    public GetCommand(String scope, String propertyName) {
        this.scope = scope;
        this.propertyName = propertyName;
    }

    public String getScope() {
        return scope;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
