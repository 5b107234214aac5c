/*
 * Copies the authenticated user's name into a request attribute so the request log can record who
 * made the call. It reads the security context as it is when this filter runs, so it must come
 * after the filters that log users in. An empty, unauthenticated or anonymous context leaves the
 * attribute unset.
 */
package org.jalrenor.access.filter;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Puts the name of the request's authenticated user in the request attribute
 * {@link AuthenticationService#REQUEST_PROP_USERNAME} (read by the request log).
 */
public class UsernameAttributeFilter extends OncePerRequestFilter {

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
            @Nonnull FilterChain filterChain) throws ServletException, IOException {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Anonymous tokens report themselves as authenticated, so they are excluded by type to
        // keep the anonymous name out of the log.
        if (authentication != null && authentication.isAuthenticated() && !(authentication instanceof AnonymousAuthenticationToken)) {
            request.setAttribute(AuthenticationService.REQUEST_PROP_USERNAME, authentication.getName());
        }
        filterChain.doFilter(request, response);
    }
}
