package org.jalrenor.access.server.config;

/**
 * The start-up settings of the server, read from the environment (system properties, -D options):
 * each key names its property and its default.
 */
public enum AccessConfigKeys {
    accessHttpPort("jfrog.access.http.port", "8040"),
    accessHttpTlsEnabled("jfrog.access.http.tls.enabled", "false"),
    accessServerId("jfrog.access.server.id", null),
    multiTenancyEnabled("jfrog.access.multitenancy.enabled", "false"),
    oneModelEnabled("jfrog.access.onemodel.enabled", "false");

    private final String propertyName;
    private final String defaultValue;

    AccessConfigKeys(String propertyName, String defaultValue) {
        this.propertyName = propertyName;
        this.defaultValue = defaultValue;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }
}
