/*
 * Defines lowercase provider-type names. The Google and GitHub names come from Spring's
 * CommonOAuth2Provider constants, lowercased to give google and github.
 */
package org.jalrenor.access.oauth;

import org.springframework.security.config.oauth2.client.CommonOAuth2Provider;

public final class OAuthProviderTypes {
    public static final String CLOUDFOUNDRY_PROVIDER = "cloudfoundry";
    public static final String GOOGLE_PROVIDER = CommonOAuth2Provider.GOOGLE.name().toLowerCase();
    public static final String GITHUB_PROVIDER = CommonOAuth2Provider.GITHUB.name().toLowerCase();
    public static final String OPENID_PROVIDER = "openid";

    private OAuthProviderTypes() {
    }
}
