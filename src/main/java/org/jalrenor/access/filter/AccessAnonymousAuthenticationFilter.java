/*
 * Stops credential-less requests to the REST API when anonymous access is turned off, answering
 * them through the entry point instead of passing them on. A request counts as anonymous only when
 * three things all hold: no earlier filter has put an authentication in the security context,
 * there is no Basic Authorization header, and it is not a login attempt. The filter must sit after
 * the filters that log users in and before the anonymous filter, since an anonymous authentication
 * in the context would make every request look authenticated here.
 */
package org.jalrenor.access.filter;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.utils.AuthenticationRestUtils;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Lets callers without credentials (no login so far, no Basic credentials) reach the REST API (as the anonymous user, which the chain's
 * anonymous filter sets later) only when the access configuration allows anonymous access. Login
 * requests always pass, so that their login can answer.
 */
@Component
public class AccessAnonymousAuthenticationFilter extends OncePerRequestFilter {
    private final AccessInternalConfigurationService configurationService;
    private final AuthenticationEntryPoint authenticationEntryPoint;

    public AccessAnonymousAuthenticationFilter(AccessInternalConfigurationService configurationService,
            AuthenticationEntryPoint authenticationEntryPoint) {
        this.configurationService = configurationService;
        this.authenticationEntryPoint = authenticationEntryPoint;
    }

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
            @Nonnull FilterChain filterChain) throws ServletException, IOException {
        // A null setting counts as disabled, since only Boolean.TRUE lets an anonymous request
        // through.
        if (isAnonymous(request) && !Boolean.TRUE.equals(
                configurationService.getConfiguration().getSecurity().getAnonymousAccessEnabled())) {
            authenticationEntryPoint.commence(request, response,
                    new InsufficientAuthenticationException("Anonymous access is disabled"));
            // Returning without calling the chain ends the request with the entry point's answer.
            return;
        }
        filterChain.doFilter(request, response);
    }

    private boolean isAnonymous(HttpServletRequest request) {
        // Any Basic header, valid or not, makes the request not anonymous here.
        return SecurityContextHolder.getContext().getAuthentication() == null
                && !StringUtils.startsWithIgnoreCase(request.getHeader("Authorization"), "Basic ")
                && !AuthenticationRestUtils.isLoginAttempt(request);
    }

    @Override
    protected boolean shouldNotFilter(@Nonnull HttpServletRequest request) {
        // Example: with context path /access, a URI of /access/api/v1/users is filtered and
        // /access/ui/login is skipped; with an empty context path the prefix is just /api/.
        return !request.getRequestURI().startsWith(request.getContextPath() + "/api/");
    }
}
