package org.jalrenor.access.server.model.authentication;

/**
 * One OAuth provider, stored in the platform settings under {@code oauth.provider.setting.<name>}.
 * The name is the client registration id.
 *
 * @param providerType             {@code github}, {@code google}, {@code cloudfoundry} or {@code openid}, in any case
 * @param apiUrl                   the user-info URL (for GitHub the {@code /user} URL of its API)
 * @param domain                   the GitHub organisation the user must belong to, or the hosted
 *                                 domain ({@code hd}) of the other providers
 * @param pkce                     a public client, with PKCE and no client secret sent
 * @param legacy                   an OpenID or Cloud Foundry provider whose ID tokens may fall back to
 *                                 decoding without signature check
 */
public record OAuthProviderSetting(String name,
                                   String providerType,
                                   boolean enabled,
                                   String clientId,
                                   String clientSecret,
                                   String authUrl,
                                   String tokenUrl,
                                   String apiUrl,
                                   String usernameAttribute,
                                   String emailAttribute,
                                   String domain,
                                   boolean pkce,
                                   boolean autoUserCreation,
                                   boolean allowUserToAccessProfile,
                                   Boolean legacy) {
}
