/*
 * Authenticates login attempts that arrive through an HTTP SSO proxy, taking the username from the
 * request variable named in the cached HTTP SSO setting. shouldNotFilter limits it to login
 * attempts while proxied HTTP SSO is on. A blank username passes the request on untouched.
 * Otherwise the filter authenticates a token with empty credentials and login details, installs
 * the result in a fresh security context, publishes a success event and continues. On an
 * AuthenticationException it clears the context, publishes a failure event and hands the response
 * to the entry point without continuing the chain.
 */
package org.jalrenor.access.filter;

import io.micrometer.core.instrument.util.StringUtils;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.auth.AuthUtils;
import org.jalrenor.access.server.service.auth.event.LoginAuthFailureEvent;
import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoAuthenticationToken;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoSettingService;
import org.jalrenor.access.server.service.http.HttpService;
import org.jalrenor.access.server.utils.AuthenticationRestUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Slf4j
@Component
public class HttpSsoAuthenticationFilter extends OncePerRequestFilter {

    private final AuthenticationManager authenticationManager;
    private final AuthenticationEntryPoint authenticationEntryPoint;
    private final ApplicationEventPublisher publisher;
    private final HttpService httpService;
    private final HttpSsoSettingService service;

    public HttpSsoAuthenticationFilter(AuthenticationManager authenticationManager,
                                       AuthenticationEntryPoint authenticationEntryPoint,
                                       ApplicationEventPublisher publisher,
                                       HttpService httpService,
                                       HttpSsoSettingService httpSsoSettingService) {
        this.authenticationManager = authenticationManager;
        this.authenticationEntryPoint = authenticationEntryPoint;
        this.publisher = publisher;
        this.httpService = httpService;
        this.service = httpSsoSettingService;
    }

    @Override
    public void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull FilterChain filterChain)
            throws IOException, ServletException {
        // Declared outside the try so the catch block can report it; it stays empty if the failure
        // happens before it is assigned.
        String username = "";
        try {
            username = AuthUtils.extractHttpSsoUsername(request, service.getCachedSetting().getRemoteUserRequestVariable());
            // This covers both a missing and a whitespace-only value.
            if (StringUtils.isBlank(username)) {
                // No SSO username found - continuing to the next chain in case there are other means of authentication
                filterChain.doFilter(request, response);
                return;
            }

            Authentication authenticate = authenticate(request, username);
            // A new context is created and set, rather than changing the current one, as Spring
            // Security recommends, so no other holder of the old context sees the change.
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authenticate);
            SecurityContextHolder.setContext(context);
            publisher.publishEvent(new LoginAuthSuccessEvent(authenticate, httpService.getRemoteAddress(request),
                    AuthenticationRestUtils.getLoginTimestamp(request)));
        } catch (AuthenticationException ex) {
            SecurityContextHolder.clearContext();
            log.debug("Failed to process authentication request", ex);
            // The failure event gets a fresh unauthenticated token, because the authenticated one
            // was never produced.
            publisher.publishEvent(new LoginAuthFailureEvent(new HttpSsoAuthenticationToken(username, ""), ex,
                    httpService.getRemoteAddress(request), AuthenticationRestUtils.getLoginTimestamp(request)));
            authenticationEntryPoint.commence(request, response, ex);
            // Returning here stops the chain, so the entry point's response is the final answer
            // for this request.
            return;
        }
        filterChain.doFilter(request, response);
    }

    private Authentication authenticate(HttpServletRequest request, String ssoUserName) {
        // Uses the same details source as the Basic login filter, so both login routes attach the
        // same kind of details.
        WebAuthenticationDetails webAuthenticationDetails = new LoginWebAuthenticationDetailsSource().buildDetails(request);
        HttpSsoAuthenticationToken authenticationToken = new HttpSsoAuthenticationToken(ssoUserName, "");
        authenticationToken.setDetails(webAuthenticationDetails);
        // The manager returns the authenticated token or throws AuthenticationException, which
        // doFilterInternal turns into a failure event and an entry-point response.
        return authenticationManager.authenticate(authenticationToken);
    }

    @Override
    protected boolean shouldNotFilter(@Nonnull HttpServletRequest request) {
        // The filter runs only when both hold: the request is a login attempt, and the cached
        // setting says HTTP SSO is proxied.
        return !AuthenticationRestUtils.isLoginAttempt(request) || !service.getCachedSetting().isHttpSsoProxied();
    }
}
