/*
 * Authenticates requests whose URI contains "/graphql/" before they reach the rest of the chain;
 * shouldNotFilter lets every other request pass untouched. The authenticate step gathers the
 * Authorization header, originated username and user address through AccessHttpAuthSupport and
 * hands them to AuthenticationService, then reads the logged-in principal back from that same
 * service to decide the outcome. The login held by AuthenticationService spans the whole
 * downstream chain and is cleared in a finally block on every exit. On success, the principal's
 * name is published as a request attribute for later handlers.
 */
package org.jalrenor.access.filter;

import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.security.Principal;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.http.HttpService;
import org.jalrenor.access.server.service.onemodel.OneModelCondition;
import org.springframework.context.annotation.Conditional;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Authenticates requests targeting the GraphQL schema.
 * <ol>
 *   <li>Runs early in the filter chain (Priority Integer.MIN_VALUE + 20).</li>
 *   <li>Calls {@code AuthenticationService.processAuthSymbol} to validate the credentials and
 *       populate the security context.</li>
 *   <li>On failure or missing/invalid credentials, returns HTTP 401 immediately.</li>
 * </ol>
 */
@Slf4j
@Component
@Priority(GraphQlAuthenticationFilter.PRIORITY)
@Conditional(OneModelCondition.class)
public class GraphQlAuthenticationFilter extends OncePerRequestFilter {

    static final int PRIORITY = Integer.MIN_VALUE + 20;

    private final AuthenticationService authenticationService;
    private final HttpService httpService;

    public GraphQlAuthenticationFilter(AuthenticationService authenticationService, HttpService httpService) {
        this.authenticationService = authenticationService;
        this.httpService = httpService;
    }

    @Override
    protected boolean shouldNotFilter(HttpServletRequest request) {
        // A blank URI or one without the trailing slash is skipped: "/api/graphql" bypasses this
        // filter, while "/api/graphql/query" is authenticated.
        return !AccessHttpAuthSupport.isGraphQlRequest(request);
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        try {
            // Authentication precedes doFilter, so the chain runs only with a valid principal; an
            // UnauthorizedException thrown later from inside the chain is also caught below and
            // becomes a 401.
            authenticate(request);
            filterChain.doFilter(request, response);
        } catch (UnauthorizedException e) {
            log.debug("GraphQL authentication failed: {}", e.getMessage());
            // The chain is not continued after the error is sent; the exception message becomes
            // the response's error message.
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED, e.getMessage());
        } finally {
            log.trace("Logging out GraphQL principal: {}", authenticationService.getLoggedInPrincipal());
            // Runs after success, after a 401 and when any other exception propagates, so the
            // login set up by processAuthSymbol is cleared on every path.
            authenticationService.logout();
        }
    }

    private void authenticate(HttpServletRequest request) {
        String authHeader = AccessHttpAuthSupport.getAuthorizationHeader(request);
        String originatedUsername = AccessHttpAuthSupport.getOriginatedUsername(request);
        String originatedUserAddress = AccessHttpAuthSupport.getUserAddress(request, httpService);

        // The return value is not used; success is judged only by the principal that the service
        // reports afterwards.
        authenticationService.processAuthSymbol(authHeader, originatedUsername, originatedUserAddress);

        Principal principal = authenticationService.getLoggedInPrincipal();
        // A null principal or any type other than AccessPrincipal counts as failure; the message
        // differs only by whether the Authorization header was blank.
        if (!(principal instanceof AccessPrincipal accessPrincipal)) {
            if (StringUtils.isBlank(authHeader)) {
                throw new UnauthorizedException("Authentication required");
            }
            throw new UnauthorizedException("Invalid or missing credentials");
        }

        // Stored under the service's shared attribute key so downstream handlers can read the
        // authenticated username from the request.
        request.setAttribute(AuthenticationService.REQUEST_PROP_USERNAME, accessPrincipal.getName());
    }
}
