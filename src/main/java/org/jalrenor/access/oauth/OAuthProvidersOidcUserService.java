/*
 * Turns an OpenID Connect login into a LoginUser. It reads the ID token claims and the optional
 * userinfo claims, then looks up a username (required) and an email (optional) in them, with the
 * ID token taking precedence. The pair goes to the inherited loginUser together with the provider
 * setting. The email claim name comes from the "emailAttribute" entry of the registration's
 * provider configuration metadata, which RefreshableClientRegistrationRepository puts there. The
 * convert override wraps a raw attribute map as a user with no authorities.
 */
package org.jalrenor.access.oauth;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.communication.ProxiedRestCommunicationHandler;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;

/**
 * Base class for OAuth providers that support OpenID Connect.
 * Handles user extraction from OIDC claims while delegating type-specific logic to subclasses.
 */
@Slf4j
public abstract class OAuthProvidersOidcUserService extends OAuthProvidersBaseUserService<DefaultOAuth2User> {

    /**
     * Constructor for OAuth providers OIDC user service.
     *
     * @param proxiedRestCommunicationHandler Handler for proxied REST communication. Used by the base class.
     * @param userDetailsChecker              User details checker
     * @param loginService                    Service that logs the user in
     */
    protected OAuthProvidersOidcUserService(
            ProxiedRestCommunicationHandler proxiedRestCommunicationHandler,
            UserDetailsChecker userDetailsChecker,
            UserLoginService loginService) {
        // The base constructor takes the checker before the communication handler, so the
        // arguments are passed in a different order than they arrive.
        super(userDetailsChecker, proxiedRestCommunicationHandler, loginService);
    }

    /**
     * The response map becomes the user's attributes, and userNameAttributeName picks the name;
     * Spring's DefaultOAuth2User requires that key to be present in the map.
     */
    @Override
    protected DefaultOAuth2User convert(OAuthProviderSetting provider,
                                        OAuth2UserRequest userRequest,
                                        Map<String, Object> response, String userNameAttributeName) {
        // Return empty authorities
        return new DefaultOAuth2User(Collections.emptyList(), response, userNameAttributeName);
    }

    @Override
    public LoginUser mapOidcUser(
            OAuthProviderSetting provider,
            OidcUserRequest userRequest,
            OidcUserInfo userInfo
    ) {
        Map<String, Object> tokenClaims = userRequest.getIdToken().getClaims();
        // A null userInfo becomes an empty map, so every lookup in it simply falls through instead
        // of failing.
        Map<String, Object> userInfoClaims = Optional.ofNullable(userInfo)
                .map(OidcUserInfo::getClaims)
                .orElseGet(Collections::emptyMap);
        // The username is resolved first, so a missing username aborts the login before any email
        // lookup happens.
        String username = resolveUsername(userRequest, tokenClaims, userInfoClaims);
        String email = resolveEmail(userRequest, tokenClaims, userInfoClaims);
        return loginUser(provider, username, email);
    }

    private String resolveEmail(OidcUserRequest userRequest, Map<String, Object> tokenClaims, Map<String, Object> userInfoClaims) {
        Map<String, Object> configurationMetadata = userRequest.getClientRegistration().getProviderDetails().getConfigurationMetadata();
        // Without metadata, or without an emailAttribute entry, no email lookup is attempted at
        // all.
        if (configurationMetadata != null && configurationMetadata.containsKey("emailAttribute")) {
            // The stored value is a claim name; for example, "email" absent from the ID token but
            // present in userinfo yields the userinfo value.
            String email = findKey(configurationMetadata.get("emailAttribute").toString(), tokenClaims, userInfoClaims);
            log.debug("Email found: {}", email);
            return email;
        }
        log.debug("No email attribute found in configuration metadata");

        // A null email is passed on to loginUser, so the login does not fail here.
        return null;
    }

    private String resolveUsername(OidcUserRequest userRequest, Map<String, Object> tokenClaims, Map<String, Object> userInfoClaims) {
        // The claim name comes from the inherited getUserNameAttributeName for this request.
        String username = findKey(getUserNameAttributeName(userRequest), tokenClaims, userInfoClaims);

        // isBlank treats null, empty and whitespace-only values alike as a missing username.
        if (StringUtils.isBlank(username)) {
            log.debug("No username found in claims");
            // The error description names the registration id so the failing provider can be told
            // apart; the error URI is left null.
            OAuth2Error oauth2Error = new OAuth2Error(MISSING_USER_NAME_CLAIM_ERROR_CODE,
                    "Missing required \"user name\" attribute name in UserInfoEndpoint for Client Registration: " + userRequest.getClientRegistration().getRegistrationId(),
                    null);
            // As an OAuth2AuthenticationException, this is handled by Spring Security as a failed
            // authentication.
            throw new OAuth2AuthenticationException(oauth2Error, oauth2Error.toString());
        }

        return username;
    }

    /**
     * Returns the ID token's value when it is non-blank, otherwise whatever the userinfo lookup
     * yields, which may itself be blank or null. For example, preferred_username "" in the token
     * and "alice" in userinfo gives "alice".
     */
    private String findKey(String claimKey, Map<String, Object> tokenClaims, Map<String, Object> userInfoClaims) {
        String value = resolveProperty(claimKey, tokenClaims);
        if (StringUtils.isNotBlank(value)) {
            return value;
        }

        return resolveProperty(claimKey, userInfoClaims);
    }
}
