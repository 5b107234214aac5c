/*
 * Routes OAuth2 user loading to a handler chosen by provider type. At construction, each handler
 * is registered under the type it reports. For each request, the client registration id selects
 * the stored provider setting, that setting's type picks the handler, and the handler receives
 * both the setting and the request. loadUser serves plain OAuth2 flows and mapOidcUser serves OIDC
 * user info; both share the same lookups and fail with OAuth2AuthenticationException when the
 * setting or handler is missing.
 */
package org.jalrenor.access.oauth;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserService;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AccessDelegatingOAuth2UserService<T extends OAuth2User> implements OAuth2UserService<OAuth2UserRequest, T> {

    private final OAuthProvidersService service;
    private final Map<String, OAuthProvidersUserService<? extends T>> providersUserServices;

    public AccessDelegatingOAuth2UserService(OAuthProvidersService service, List<OAuthProvidersUserService<? extends T>> providersUserServices) {
        this.service = service;
        // Collectors.toMap throws IllegalStateException when two handlers report the same provider
        // type, so construction fails on duplicates. Lookups lowercase the requested type, so only
        // handlers whose keys are lowercase can be matched.
        this.providersUserServices = providersUserServices.stream().collect(Collectors.toMap(OAuthProvidersUserService::providerType, Function.identity()));
    }

    @Override
    public T loadUser(OAuth2UserRequest userRequest) throws OAuth2AuthenticationException {
        OAuthProviderSetting provider = getRelevantProvider(userRequest);
        OAuthProvidersUserService<? extends T> userService = findUserService(provider.providerType());
        return userService.loadUser(provider, userRequest);
    }

    public OidcUser mapOidcUser(OidcUserRequest userRequest, OidcUserInfo userInfo) {
        OAuthProviderSetting provider = getRelevantProvider(userRequest);
        OAuthProvidersUserService<? extends T> userService = findUserService(provider.providerType());
        return userService.mapOidcUser(provider, userRequest, userInfo);
    }

    private OAuthProviderSetting getRelevantProvider(OAuth2UserRequest userRequest) {
        String registrationId = userRequest.getClientRegistration().getRegistrationId();
        // The false flag is passed through to getSetting unchanged. A missing setting becomes an
        // authentication failure rather than an empty result.
        return service.getSetting(registrationId, false)
                .orElseThrow(() -> new OAuth2AuthenticationException("OAuth provider not found"));
    }

    private OAuthProvidersUserService<? extends T> findUserService(String providerType) {
        // providerType must be non-null. A setting of type GitHub, for example, is looked up under
        // the key github.
        return Optional.ofNullable(providersUserServices.get(providerType.toLowerCase()))
                .orElseThrow(() -> new OAuth2AuthenticationException("OAuth provider not supported"));
    }

}
