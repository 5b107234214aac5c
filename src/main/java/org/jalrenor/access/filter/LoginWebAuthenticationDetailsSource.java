/*
 * Makes Spring Security's web authentication details for a request a
 * LoginWebAuthenticationDetailsImpl built from that request. The login filters in this package use
 * it to build the details on their tokens.
 */
package org.jalrenor.access.filter;

import jakarta.servlet.http.HttpServletRequest;

import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetailsImpl;
import org.springframework.security.web.authentication.WebAuthenticationDetails;
import org.springframework.security.web.authentication.WebAuthenticationDetailsSource;

public class LoginWebAuthenticationDetailsSource extends WebAuthenticationDetailsSource {

    @Override
    public WebAuthenticationDetails buildDetails(HttpServletRequest context) {
        return new LoginWebAuthenticationDetailsImpl(context);
    }
}
