package org.jalrenor.access.server.service.auth;

import jakarta.servlet.http.HttpServletRequest;

import org.jalrenor.access.server.utils.AuthenticationRestUtils;
import org.springframework.security.web.authentication.WebAuthenticationDetails;

/**
 * The request's remote address and session id, and whether it is a login request.
 */
public class LoginWebAuthenticationDetailsImpl extends WebAuthenticationDetails implements LoginWebAuthenticationDetails {
    private final boolean loginRequest;

    public LoginWebAuthenticationDetailsImpl(HttpServletRequest request) {
        super(request);
        this.loginRequest = AuthenticationRestUtils.isLoginAttempt(request);
    }

    @Override
    public boolean isLoginRequest() {
        return loginRequest;
    }
}
