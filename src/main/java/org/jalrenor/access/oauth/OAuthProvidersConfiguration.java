/*
 * Sets up OAuth login security for the UI endpoints under /api/ui/oauth/. The filter chain bean
 * plugs the injected request cache, request resolver, token client and handlers into Spring's
 * oauth2Login flow. The other beans supply what that flow uses around it: an OidcUserService that
 * hands user info lookups and principal mapping to the delegating user service, an account status
 * checker, and a primary ID token decoder factory that picks standard or legacy decoding per
 * client registration.
 */
package org.jalrenor.access.oauth;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.EnrichedCache;
import org.jalrenor.access.oauth.legacy.LegacyAwareOAuthTokenDecoderFactory;
import org.jalrenor.access.oauth.legacy.LegacyOidcTokenDecoderFactory;
import org.jalrenor.access.rest.SsoAuthenticationEntryPointFailureHandler;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.jalrenor.access.server.service.http.HttpService;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AccountStatusUserDetailsChecker;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configurers.AbstractHttpConfigurer;
import org.springframework.security.config.http.SessionCreationPolicy;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.oauth2.client.oidc.userinfo.OidcUserService;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.security.oauth2.jwt.JwtDecoderFactory;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Configuration for defining the oauth security config
 */
@Slf4j
@Configuration
@EnableWebSecurity
public class OAuthProvidersConfiguration {
    /**
     * Ordered.HIGHEST_PRECEDENCE is Integer.MIN_VALUE, so this is MIN_VALUE + 1: this chain is
     * consulted before any chain with a larger order value, and only a chain at exactly
     * HIGHEST_PRECEDENCE would be tried first.
     */
    public static final int CHAIN_ORDER = Ordered.HIGHEST_PRECEDENCE + 1;

    /**
     * The event publisher and HTTP service are shared by the success and failure handlers, so both
     * outcomes publish through the same publisher.
     */
    @Bean
    @Order(CHAIN_ORDER)
    public SecurityFilterChain oauthFilterChain(HttpSecurity http,
                                                EnrichedCache<String, OAuth2AuthorizationRequest> requestCache,
                                                DynamicOAuth2AuthorizationRequestResolver requestResolver,
                                                OAuthProviderTokenClient oAuthProviderTokenClient,
                                                AuthenticationEntryPoint authenticationEntryPoint,
                                                ApplicationEventPublisher publisher,
                                                HttpService httpService) throws Exception {

        http.sessionManagement(sessionMgmt -> sessionMgmt.sessionCreationPolicy(SessionCreationPolicy.STATELESS))
                .csrf(AbstractHttpConfigurer::disable)
                .securityMatcher("/api/ui/oauth/**")
                .oauth2Login(oauth2Login -> oauth2Login
                        // Customize the authorization endpoint
                        .authorizationEndpoint(authorizationEndpoint -> authorizationEndpoint
                                .authorizationRequestRepository(new OAuthAuthorizationRequestRepository(requestCache))
                                .authorizationRequestResolver(requestResolver))

                        // Callback Uri used by external Auth Providers
                        .loginProcessingUrl("/api/ui/oauth/login")
                        // Customize the token endpoint
                        .tokenEndpoint(
                                tokenEndpoint -> tokenEndpoint.accessTokenResponseClient(oAuthProviderTokenClient)
                        )
                        // On success, redirect to the providers login endpoint
                        .successHandler(new OAuthProviderAuthenticationSuccessHandler("/api/ui/oauth/providers/login", publisher, httpService))
                        .failureHandler(new SsoAuthenticationEntryPointFailureHandler(authenticationEntryPoint, publisher, httpService))
                )
        ;

        // Building freezes everything configured above into the chain that Spring selects by the
        // order on this bean.
        return http.build();
    }

    /**
     * Replaces Spring's default OIDC user loading so that OIDC logins end in the same access
     * principal type as the other providers.
     */
    @Bean
    public OidcUserService oidcUserService(AccessDelegatingOAuth2UserService<OAuth2User> oauth2UserService) {
        OidcUserService oidcUserService = new OidcUserService();
        // Any UserInfo request that OidcUserService makes during an OIDC login goes through the
        // injected delegating service instead of Spring's default one.
        oidcUserService.setOauth2UserService(oauth2UserService);
        // Replaces the default conversion: the principal comes from mapOidcUser on the delegating
        // service, given the original user request and the fetched user info, rather than from a
        // DefaultOidcUser built from the ID token claims.
        oidcUserService.setOidcUserConverter(source ->
                oauth2UserService.mapOidcUser(source.getUserRequest(), source.getUserInfo())
        );
        return oidcUserService;
    }

    /**
     * Checks the account status (enabled, not locked or expired) of every user an OAuth login
     * finds or creates.
     */
    @Bean
    public UserDetailsChecker userDetailsChecker() {
        // Checks locked, enabled, account expiry and credential expiry in that order, throwing
        // LockedException, DisabledException, AccountExpiredException or
        // CredentialsExpiredException at the first status that fails.
        return new AccountStatusUserDetailsChecker();
    }

    /**
     * Marked primary so this factory is chosen for ID token decoding when another
     * JwtDecoderFactory<ClientRegistration> bean is present. A provider whose setting is marked
     * legacy falls back to decoding without the signature check.
     */
    @Bean
    @Primary
    public JwtDecoderFactory<ClientRegistration> oauthTokenDecoderFactory(OAuthProvidersService oAuthProvidersService) {
        // Both the standard and the legacy decoder factories are built once here; the wrapper asks
        // OAuthProvidersService about the client registration it is given to decide which of the
        // two creates the decoder.
        return new LegacyAwareOAuthTokenDecoderFactory(new OAuthTokenDecoderFactory(), new LegacyOidcTokenDecoderFactory(),
                oAuthProvidersService);
    }

}
