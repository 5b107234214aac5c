/*
 * Throws UnauthorizedException unless the thread's security context holds a login. It uses the
 * same test as AuthenticationService: a null, unauthenticated or anonymous token counts as not
 * logged in.
 */
package org.jalrenor.access.server.service.auth;

import org.jalrenor.access.server.exception.UnauthorizedException;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Checks what the caller of the current request may do.
 */
@Service
public class AuthorizationService {

    public void assertLoggedIn() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !authentication.isAuthenticated()
                || authentication instanceof AnonymousAuthenticationToken) {
            throw new UnauthorizedException("Login required");
        }
    }
}
