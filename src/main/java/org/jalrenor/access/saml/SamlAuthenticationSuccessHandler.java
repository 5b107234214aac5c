/*
 * Finishes a successful SAML login. It logs the user in through SamlLoginService using the first
 * session index of the assertion, puts the resulting LoginUser in place as the principal in the
 * security context, publishes a login success event, and only then forwards to the configured URL.
 * Any authentication that is not a Saml2AssertionAuthentication is rejected.
 */
package org.jalrenor.access.saml;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.saml.SamlLoginService;
import org.jalrenor.access.server.service.http.HttpService;
import org.jalrenor.access.server.utils.AuthenticationRestUtils;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.saml2.provider.service.authentication.Saml2AssertionAuthentication;
import org.springframework.security.saml2.provider.service.authentication.Saml2ResponseAssertionAccessor;
import org.springframework.security.web.authentication.ForwardAuthenticationSuccessHandler;

@Slf4j
public class SamlAuthenticationSuccessHandler extends ForwardAuthenticationSuccessHandler {
    private final SamlLoginService loginService;
    private final ApplicationEventPublisher publisher;
    private final HttpService httpService;

    public SamlAuthenticationSuccessHandler(String forwardUrl, SamlLoginService loginService,
                                            ApplicationEventPublisher publisher, HttpService httpService) {
        super(forwardUrl);
        this.loginService = loginService;
        this.publisher = publisher;
        this.httpService = httpService;
    }

    @Override
    public void onAuthenticationSuccess(HttpServletRequest request, HttpServletResponse response, Authentication authentication) throws IOException, ServletException {
        if (authentication instanceof Saml2AssertionAuthentication saml2Authentication) {
            Saml2ResponseAssertionAccessor assertion = saml2Authentication.getCredentials();
            String registrationId = saml2Authentication.getRelyingPartyRegistrationId();
            // Only the first session index is used; an assertion with none is rejected as having
            // no SAML session.
            String sessionIndex = assertion.getSessionIndexes().stream().findFirst().orElseThrow(() -> new IllegalStateException("Could not find saml session"));
            LoginUser loginUser = loginService.login(assertion, sessionIndex, registrationId);
            // The authentication is copied with the LoginUser as principal rather than changed,
            // and the copy is what the security context, the event and the forward receive.
            Authentication loggedInAuthentication = saml2Authentication.toBuilder().principal(loginUser).build();
            SecurityContextHolder.getContext().setAuthentication(loggedInAuthentication);
            // The event is published before the forward, so listeners see the new authentication
            // together with the client address and login timestamp taken from this request.
            publisher.publishEvent(new LoginAuthSuccessEvent(loggedInAuthentication, httpService.getRemoteAddress(request), AuthenticationRestUtils.getLoginTimestamp(request)));
            super.onAuthenticationSuccess(request, response, loggedInAuthentication);
        } else {
            throw new IllegalStateException("Could not find saml session");
        }
    }
}
