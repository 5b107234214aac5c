/*
 * Two JAX-RS POST endpoints under /v2 that answer the logged-in user as {"username": name}. The
 * plain login authenticates nothing itself and only asserts that the caller is logged in. The
 * Crowd SSO login builds a CrowdAuthenticationToken from the Crowd cookie and passes it to the
 * AuthenticationManager. It stores the outcome in a fresh SecurityContext before reading the
 * principal back through AuthenticationService.
 */
package org.jalrenor.access.server.rest.resource.auth;

import com.atlassian.crowd.model.authentication.CookieConfiguration;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.security.Principal;
import java.util.Arrays;
import java.util.Map;

import org.jalrenor.access.filter.LoginWebAuthenticationDetailsSource;
import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClientSupplier;
import org.jalrenor.access.server.service.auth.crowd.CrowdAuthenticationToken;
import org.jalrenor.access.server.service.auth.crowd.CrowdService;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * The login endpoints: the login answers the user the request's credentials (Basic, HTTP-SSO,
 * remember-me, AWS token) logged in; the Crowd SSO login logs in the Crowd SSO cookie. The security
 * chain sees both as login requests.
 */
@Component
@Path("/v2")
@Produces(MediaType.APPLICATION_JSON)
public class AuthenticationResource {
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;
    private final AuthenticationManager authenticationManager;
    private final CrowdService crowdService;
    private final AccessCrowdClientSupplier crowdClientSupplier;

    public AuthenticationResource(AuthorizationService authorizationService, AuthenticationService authenticationService,
            AuthenticationManager authenticationManager, CrowdService crowdService,
            AccessCrowdClientSupplier crowdClientSupplier) {
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
        this.authenticationManager = authenticationManager;
        this.crowdService = crowdService;
        this.crowdClientSupplier = crowdClientSupplier;
    }

    @POST
    @Path("authentication/login")
    public Map<String, String> login() {
        // Runs before loggedInUser, which calls getName on the principal without a null check of
        // its own.
        authorizationService.assertLoggedIn();
        return loggedInUser();
    }

    /**
     * Logs in the Crowd SSO cookie. A failed login leaves its token in the security context, so that
     * the Crowd filter removes the cookie; its 401 carries a body, as an error sent without one would
     * end the response before the filter gets to it.
     */
    @POST
    @Path("crowd/sso/login")
    public Response crowdSsoLogin(@Context HttpServletRequest request) throws Exception {
        // A missing Crowd setting and a disabled one both answer 404, through the JAX-RS
        // NotFoundException rather than the server's own class of that name.
        if (crowdService.getCrowdSetting().filter(CrowdSetting::isEnable).isEmpty()) {
            throw new NotFoundException("Crowd is not enabled");
        }
        // The expected cookie name comes from the Crowd client's cookie configuration rather than
        // being fixed here.
        CookieConfiguration cookieConfiguration = crowdClientSupplier.getClient().getCookieConfiguration();
        // getCookies returns null when the request has no cookies, hence the empty array. If
        // several cookies share the configured name, the first wins; if none matches, the answer
        // is 401.
        Cookie cookie = Arrays.stream(request.getCookies() == null ? new Cookie[0] : request.getCookies())
                .filter(c -> c.getName().equals(cookieConfiguration.getName()))
                .findFirst()
                .orElseThrow(() -> new UnauthorizedException("No Crowd SSO cookie"));
        CrowdAuthenticationToken token = new CrowdAuthenticationToken(cookie);
        // Request details are attached before authentication, so they travel with the token to the
        // providers.
        token.setDetails(new LoginWebAuthenticationDetailsSource().buildDetails(request));
        // A new context is filled and installed instead of changing the current one, on both the
        // success path and the failure path.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        try {
            // On success the context holds the authentication the manager returned, not the cookie
            // token.
            context.setAuthentication(authenticationManager.authenticate(token));
        } catch (AuthenticationException e) {
            context.setAuthentication(token);
            SecurityContextHolder.setContext(context);
            // The body is {"error": message}, taken from the exception's message.
            return Response.status(Response.Status.UNAUTHORIZED).entity(Map.of("error", e.getMessage())).build();
        }
        // Set before loggedInUser runs, so the new authentication is already current when the
        // principal is read.
        SecurityContextHolder.setContext(context);
        return Response.ok(loggedInUser()).build();
    }

    private Map<String, String> loggedInUser() {
        Principal principal = authenticationService.getLoggedInPrincipal();
        return Map.of("username", principal.getName());
    }
}
