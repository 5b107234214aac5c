package org.jalrenor.access.server.rest.resource.auth;

import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jalrenor.access.server.exception.UnauthorizedException;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.saml.SamlLoginService;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

/**
 * Where a SAML login ends: the success handler forwards the identity provider's POST here, and
 * this answers the logged-in user and the session index to log out with.
 */
@Component
@Path("/ui/saml")
@Produces(MediaType.APPLICATION_JSON)
public class SamlLoginResource {

    @POST
    @Path("login")
    public Map<String, Object> login() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        if (authentication == null || !(authentication.getPrincipal() instanceof LoginUser loginUser)) {
            throw new UnauthorizedException("No SAML login");
        }
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("username", loginUser.getUsername());
        answer.put(SamlLoginService.SESSION_INDEX, loginUser.getAttributes().get(SamlLoginService.SESSION_INDEX));
        return answer;
    }
}
