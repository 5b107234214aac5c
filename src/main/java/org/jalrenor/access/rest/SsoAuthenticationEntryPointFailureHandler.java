/*
 * Handles a failed OAuth or SAML login in two steps. First it publishes a login failure event
 * carrying the exception, the caller's remote address and the login timestamp taken from the
 * request. Then it answers through the entry point. Listeners therefore get the event before any
 * response is written.
 */
package org.jalrenor.access.rest;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.jalrenor.access.server.service.auth.event.LoginAuthFailureEvent;
import org.jalrenor.access.server.service.http.HttpService;
import org.jalrenor.access.server.utils.AuthenticationRestUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.AuthenticationFailureHandler;

/**
 * Ends a failed SSO login (OAuth, SAML): publishes a {@link LoginAuthFailureEvent} and answers
 * through the entry point.
 */
public class SsoAuthenticationEntryPointFailureHandler implements AuthenticationFailureHandler {
    private final AuthenticationEntryPoint authenticationEntryPoint;
    private final ApplicationEventPublisher publisher;
    /**
     * Supplies the remote address that the failure event records.
     */
    private final HttpService httpService;

    public SsoAuthenticationEntryPointFailureHandler(AuthenticationEntryPoint authenticationEntryPoint,
            ApplicationEventPublisher publisher, HttpService httpService) {
        this.authenticationEntryPoint = authenticationEntryPoint;
        this.publisher = publisher;
        this.httpService = httpService;
    }

    @Override
    public void onAuthenticationFailure(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException exception) throws IOException, ServletException {
        // The identity provider named no user we could trust, so the event carries an empty name.
        publisher.publishEvent(new LoginAuthFailureEvent(UsernamePasswordAuthenticationToken.unauthenticated("", ""),
                exception, httpService.getRemoteAddress(request), AuthenticationRestUtils.getLoginTimestamp(request)));
        // The original exception is passed on so the entry point can show its message.
        authenticationEntryPoint.commence(request, response, exception);
    }
}
