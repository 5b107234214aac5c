package org.jalrenor.access.oauth;

import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.user.OAuth2User;

/**
 * Extract and map user data from OIDC token.
 * It could be based on the user ID, e-mail, logins, and any other identifiers.
 *
 * @param <T> the type of the OAuth2 user loaded by the service
 */
public interface OAuthProvidersUserService<T extends OAuth2User> {

    /**
     * Provider type of the implementation.
     * Used to route to proper service
     */
    String providerType();

    /**
     * Loads Spring OAuth user.
     *
     * @param provider    a {@link OAuthProviderSetting}
     * @param userRequest a {@link OAuth2UserRequest}
     * @return a {@link OAuth2User} with the user data
     */
    T loadUser(OAuthProviderSetting provider,
               OAuth2UserRequest userRequest);

    /**
     * Map the claims into User Service object to transform it into Access user object
     *
     * @param provider    is the provider impl
     * @param userRequest the OIDC user request, with the claims inside the ID token
     * @param userInfo    extract user info out of {@link OidcUserInfo}
     * @return the mapped login user
     */
    LoginUser mapOidcUser(OAuthProviderSetting provider, OidcUserRequest userRequest, OidcUserInfo userInfo);
}
