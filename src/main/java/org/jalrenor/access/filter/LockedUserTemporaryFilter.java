/*
 * Reads the user name from a Basic Authorization header and, when that user is temporarily locked,
 * answers through the entry point and stops the chain, so the password is never checked. Requests
 * with no Basic header, or with one that cannot be decoded, pass unchanged to the later login
 * filters.
 */
package org.jalrenor.access.filter;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.LockedUserService;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.security.web.authentication.www.BasicAuthenticationConverter;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Refuses Basic credentials of a temporarily locked user before their password is checked.
 */
@Slf4j
@Component
public class LockedUserTemporaryFilter extends OncePerRequestFilter {
    private final LockedUserService lockedUserService;
    private final AuthenticationEntryPoint authenticationEntryPoint;
    /**
     * The converter returns null when there is no Basic header and throws an
     * AuthenticationException when the header's value cannot be decoded.
     */
    private final BasicAuthenticationConverter basicAuthenticationConverter = new BasicAuthenticationConverter();

    public LockedUserTemporaryFilter(LockedUserService lockedUserService, AuthenticationEntryPoint authenticationEntryPoint) {
        this.lockedUserService = lockedUserService;
        this.authenticationEntryPoint = authenticationEntryPoint;
    }

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
            @Nonnull FilterChain filterChain) throws ServletException, IOException {
        String username = null;
        try {
            UsernamePasswordAuthenticationToken credentials = basicAuthenticationConverter.convert(request);
            username = credentials == null ? null : credentials.getName();
        } catch (AuthenticationException e) {
            // A malformed header is left to the login filter to refuse.
        }
        // Only the name matters here; the password in the header is ignored.
        if (username != null && lockedUserService.isLocked(username)) {
            log.debug("Refusing the locked user '{}'", username);
            // This message, with the user name in it, is what the entry point can show as the
            // error's detail.
            authenticationEntryPoint.commence(request, response,
                    new LockedException("User " + username + " is temporarily locked after too many failed logins"));
            return;
        }
        filterChain.doFilter(request, response);
    }
}
