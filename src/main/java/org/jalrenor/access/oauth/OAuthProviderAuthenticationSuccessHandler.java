/*
 * Completes a successful OAuth2 provider login and then forwards to a fixed URL. It checks the
 * shape of the authentication, stores it in the security context, publishes a login success event
 * carrying the client address and login timestamp, and finally lets the forwarding base class
 * dispatch the request.
 */
package org.jalrenor.access.oauth;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.http.HttpService;
import org.jalrenor.access.server.utils.AuthenticationRestUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.oauth2.client.authentication.OAuth2AuthenticationToken;
import org.springframework.security.web.authentication.ForwardAuthenticationSuccessHandler;
import org.springframework.util.Assert;

public class OAuthProviderAuthenticationSuccessHandler extends ForwardAuthenticationSuccessHandler { // NO_UCD

    private final ApplicationEventPublisher publisher;
    private final HttpService httpService;

    public OAuthProviderAuthenticationSuccessHandler(String forwardUrl, ApplicationEventPublisher publisher, HttpService httpService) {
        super(forwardUrl);
        this.publisher = publisher;
        this.httpService = httpService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        // These assertions throw IllegalArgumentException unless the token is an
        // OAuth2AuthenticationToken whose principal is a non-null LoginUser, so the event below
        // always carries that principal type.
        Assert.isInstanceOf(OAuth2AuthenticationToken.class, authentication);
        Assert.notNull(authentication.getPrincipal(), "Could not find oauth2 session");
        Assert.isInstanceOf(LoginUser.class, authentication.getPrincipal());
        // The context is set before the event is published, so listeners running on this thread
        // already see the authenticated user; the forward happens only afterwards.
        SecurityContextHolder.getContext().setAuthentication(authentication);
        publisher.publishEvent(new LoginAuthSuccessEvent(authentication, httpService.getRemoteAddress(request), AuthenticationRestUtils.getLoginTimestamp(request)));
        super.onAuthenticationSuccess(request, response, authentication);
    }

}
