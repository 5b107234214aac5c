package org.jalrenor.access.server.rest.resource.auth;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.Map;

import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.springframework.stereotype.Component;

/**
 * The end of an OAuth login: the success handler forwards the provider's callback here, and this
 * answers with the user it logged in.
 */
@Component
@Path("/ui/oauth/providers/login")
@Produces(MediaType.APPLICATION_JSON)
public class OAuthProvidersLoginResource {
    private final AuthorizationService authorizationService;
    private final AuthenticationService authenticationService;

    public OAuthProvidersLoginResource(AuthorizationService authorizationService, AuthenticationService authenticationService) {
        this.authorizationService = authorizationService;
        this.authenticationService = authenticationService;
    }

    @GET
    public Map<String, String> login() {
        authorizationService.assertLoggedIn();
        return Map.of("username", authenticationService.getLoggedInPrincipal().getName());
    }
}
