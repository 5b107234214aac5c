/*
 * Handles HTTP Basic credentials through Spring Security's BasicAuthenticationFilter and adds
 * login auditing. For requests that are login attempts, each success or failure publishes an event
 * with the remote address and login timestamp. The base-class hook then runs as usual.
 */
package org.jalrenor.access.filter;

import jakarta.annotation.PostConstruct;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.event.LoginAuthFailureEvent;
import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.access.server.service.http.HttpService;
import org.jalrenor.access.server.utils.AuthenticationRestUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationConverter;
import org.springframework.security.web.authentication.www.BasicAuthenticationFilter;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class LoginAuthenticationFilter extends BasicAuthenticationFilter {
    private final ApplicationEventPublisher publisher;
    private final BasicAuthenticationConverter authenticationConverter;
    private final HttpService httpService;
    private final LoginWebAuthenticationDetailsSource detailsSource;

    public LoginAuthenticationFilter(AuthenticationManager authenticationManager,
            AuthenticationEntryPoint authenticationEntryPoint,
            ApplicationEventPublisher publisher,
            HttpService httpService) {
        super(authenticationManager, authenticationEntryPoint);
        this.publisher = publisher;
        this.httpService = httpService;

        // One details source is shared by the converter and, through init, by the base filter, so
        // the attempted and the authenticated tokens carry the same details type.
        detailsSource = new LoginWebAuthenticationDetailsSource();
        authenticationConverter = new BasicAuthenticationConverter(detailsSource);
    }

    @PostConstruct
    public void init() {
        // Registers the shared details source with the base filter, whose own converter then
        // builds login details for each authentication.
        setAuthenticationDetailsSource(detailsSource);
    }

    @Override
    protected void onSuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response, Authentication authResult) throws IOException {
        if (AuthenticationRestUtils.isLoginAttempt(request)) {
            log.trace("Successful login `{}`", authResult.getName());
            publisher.publishEvent(
                    new LoginAuthSuccessEvent(authResult, httpService.getRemoteAddress(request),
                            AuthenticationRestUtils.getLoginTimestamp(request)));
        }
        // The base-class hook still runs for every success, login attempt or not.
        super.onSuccessfulAuthentication(request, response, authResult);
    }

    @Override
    protected void onUnsuccessfulAuthentication(HttpServletRequest request, HttpServletResponse response,
            AuthenticationException failed) throws IOException {
        if (AuthenticationRestUtils.isLoginAttempt(request)) {
            log.trace("Login failed", failed);
            publisher.publishEvent(
                    new LoginAuthFailureEvent(authenticationConverter.convert(request), failed,
                            httpService.getRemoteAddress(request), AuthenticationRestUtils.getLoginTimestamp(request)));
        }
        super.onUnsuccessfulAuthentication(request, response, failed);
    }
}
