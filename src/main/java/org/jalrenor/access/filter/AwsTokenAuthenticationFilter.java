/*
 * Authenticates a request by its AWS identity token header through the authentication manager,
 * then puts the result in a fresh security context before the chain continues. Requests without
 * the header skip the filter, so only a non-blank token reaches doFilterInternal. A rejected token
 * ends the request through the entry point rather than falling back to another login method. The
 * request's details are attached to the token before it is checked.
 */
package org.jalrenor.access.filter;

import jakarta.annotation.Nonnull;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.service.auth.aws.AwsTokenAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.AuthenticationEntryPoint;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Logs in a request that carries an AWS identity token (header {@value #TOKEN_HEADER}) as the user
 * the token maps to.
 */
@Slf4j
@Component
public class AwsTokenAuthenticationFilter extends OncePerRequestFilter {
    public static final String TOKEN_HEADER = "X-Aws-Identity-Token";

    private final AuthenticationManager authenticationManager;
    private final AuthenticationEntryPoint authenticationEntryPoint;

    public AwsTokenAuthenticationFilter(AuthenticationManager authenticationManager,
            AuthenticationEntryPoint authenticationEntryPoint) {
        this.authenticationManager = authenticationManager;
        this.authenticationEntryPoint = authenticationEntryPoint;
    }

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response,
            @Nonnull FilterChain filterChain) throws ServletException, IOException {
        try {
            AwsTokenAuthenticationToken token = new AwsTokenAuthenticationToken(request.getHeader(TOKEN_HEADER));
            // Details are set before authenticate is called, so the provider gets them together
            // with the token.
            token.setDetails(new LoginWebAuthenticationDetailsSource().buildDetails(request));
            Authentication authentication = authenticationManager.authenticate(token);
            // A new context is built and set instead of changing the current one, so a context
            // object other code may still hold is left untouched.
            SecurityContext context = SecurityContextHolder.createEmptyContext();
            context.setAuthentication(authentication);
            SecurityContextHolder.setContext(context);
        } catch (AuthenticationException e) {
            // Clearing drops any partly set authentication; the entry point then answers and the
            // chain is not called.
            SecurityContextHolder.clearContext();
            log.debug("AWS token login failed", e);
            authenticationEntryPoint.commence(request, response, e);
            return;
        }
        filterChain.doFilter(request, response);
    }

    @Override
    protected boolean shouldNotFilter(@Nonnull HttpServletRequest request) {
        // Blank covers a missing header too, so requests without a token go on unchanged.
        return StringUtils.isBlank(request.getHeader(TOKEN_HEADER));
    }
}
