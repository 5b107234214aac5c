/*
 * Answers a fixed plain-text OK at v1/system/ping, so a caller can check that the server is up and
 * serving requests.
 */
package org.jalrenor.access.server.rest.resource.system;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.jalrenor.access.server.rest.filter.NonTenantContext;
import org.springframework.stereotype.Component;

@Component
@Path("/v1/system")
public class SystemResource {

    @GET
    @Path("ping")
    @Produces(MediaType.TEXT_PLAIN)
    @NonTenantContext
    public String ping() {
        return "OK";
    }
}
