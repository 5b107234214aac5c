package org.jalrenor.access.oauth;

import java.util.Map;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.communication.ProxiedRestCommunicationHandler;
import org.jalrenor.client5.http.RestRequest;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class OAuthProvidersGithubUserService extends OAuthProvidersBaseUserService<LoginUser> {
    private static final String MISSING_ORG_INFO_ERROR_CODE = "missing_org_info";

    public OAuthProvidersGithubUserService(ProxiedRestCommunicationHandler proxiedRestCommunicationHandler,
            UserDetailsChecker userDetailsChecker, UserLoginService loginService) {
        super(userDetailsChecker, proxiedRestCommunicationHandler, loginService);
    }

    /**
     * Convert the user info to a JFrog defined principal.
     *
     * @param provider           OAuth provider setting
     * @param userRequest        the OAuth 2.0 User Request
     * @param attributes         User information attributes
     * @param usernameAttribName username attribute name
     * @return the security user
     */
    @Override
    protected LoginUser convert(OAuthProviderSetting provider, OAuth2UserRequest userRequest,
            Map<String, Object> attributes, String usernameAttribName) {

        String username = resolveUsername(userRequest, attributes, usernameAttribName);
        // A blank email attribute setting falls back to "email".
        String emailAttribute = StringUtils.isBlank(provider.emailAttribute()) ? "email" :
                provider.emailAttribute();
        String email = resolveProperty(emailAttribute, attributes);

        return loginUser(provider, username, email);
    }

    /**
     * Validate the user response from GitHub OAuth.
     * If the provider has a configured domain (organization), verify the user is a member
     * of that organization using the GitHub API.
     * Only validate the organization membership inside this method.
     *
     * @param provider  OAuth provider setting
     * @param userRequest the OAuth 2.0 User Request
     * @param oauthUser the user response from OAuth provider
     */
    @Override
    protected void validate(OAuthProviderSetting provider, OAuth2UserRequest userRequest,
            DefaultOAuth2User oauthUser) {
        String domain = provider.domain();
        
        // If no domain configured, skip organization verification
        if (StringUtils.isBlank(domain)) {
            log.debug("No organization membership verification required for provider: {}", provider.name());
            return;
        }

        // This is the value of the username attribute, resolved when the user was built in
        // loadUser.
        String username = oauthUser.getName();
        if (StringUtils.isBlank(username)) {
            throw new OAuth2AuthenticationException(new OAuth2Error("github_organization_verification_failed",
                    "Failed to verify organization membership: username not found", null));
        }

        String baseUrl = provider.apiUrl();
        if (StringUtils.isBlank(baseUrl)) {
            throw new OAuth2AuthenticationException(new OAuth2Error("github_organization_verification_failed",
                    "Failed to verify organization membership: api url not found", null));
        }

        // Remove trailing /user if present to get the base API URL
        String userSuffix = "/user";
        if (baseUrl.endsWith(userSuffix)) {
            baseUrl = baseUrl.substring(0, baseUrl.length() - userSuffix.length());
        }

        // Domain and username are placed into the path as given, without encoding.
        String path = "/orgs/" + domain + "/members/" + username;
        
        RestRequest request = RestRequest.get(path)
                .header("Accept", "application/vnd.github+json")
                .header("Authorization", "Bearer " + userRequest.getAccessToken().getTokenValue())
                .header("X-GitHub-Api-Version", "2022-11-28")
                .build();

        // Use the generic HTTP call to check organization membership
        // GitHub API returns 204 No Content for successful membership checks
        int statusCode = getResponseStatusCode(request, baseUrl, MISSING_ORG_INFO_ERROR_CODE);
        
        log.debug("User organization membership check for {} in {}: status code {}", username, domain, statusCode);
        
        // GitHub returns 204 No Content when user is a member
        if (statusCode != 204) {
            log.debug("Unexpected status code {} when checking organization membership for {} in {}", 
                    statusCode, username, domain);
            // The third argument becomes the error URI and points at the membership endpoint that
            // was checked.
            throw new OAuth2AuthenticationException(new OAuth2Error(MISSING_ORG_INFO_ERROR_CODE,
                    "Failed to verify organization membership. Status code: " + statusCode,
                    baseUrl + path));
        }
    }

    private String resolveUsername(OAuth2UserRequest userRequest, Map<String, Object> attributes,
            String userNameAttributeName) {
        // A null value counts as missing. Non-string ids are converted, e.g. a numeric id 42
        // becomes "42".
        return Optional.ofNullable(attributes.get(userNameAttributeName))
                .map(Object::toString)
                .orElseThrow(() -> {
                    OAuth2Error oauth2Error = new OAuth2Error(MISSING_USER_NAME_ATTRIBUTE_ERROR_CODE,
                            "Missing required \"" + userNameAttributeName + "\" attribute in UserInfoEndpoint for Client " +
                                    "Registration: " + userRequest.getClientRegistration().getRegistrationId(), null);
                    return new OAuth2AuthenticationException(oauth2Error, oauth2Error.toString());
                });
    }

    @Override
    public LoginUser mapOidcUser(OAuthProviderSetting provider, OidcUserRequest userRequest, OidcUserInfo userInfo) {
        // ID token claims stand in for user-info attributes and go through the same username and
        // email resolution.
        return convert(provider, userRequest, userInfo.getClaims(), getUserNameAttributeName(userRequest));
    }

    @Override
    public String providerType() {
        return OAuthProviderTypes.GITHUB_PROVIDER;
    }
}
