package org.jalrenor.access.server.model.authentication;

/**
 * Provider types that the settings name by their lower-case value.
 */
public enum OAuthProviderType {
    OPENID("openid"),
    CLOUDFOUNDRY("cloudfoundry");

    private final String value;

    OAuthProviderType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Whether a setting's provider type names this one, in any case.
     */
    public boolean matches(String providerType) {
        return value.equalsIgnoreCase(providerType);
    }
}
