package org.jalrenor.access.rest.resource;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

/**
 * Nothing in this class restricts access. Only the path differs from HelloResource.
 */
@Path("/secured/hello")
@Component
public class HelloSecuredResource {
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String sayHello() {
		return "Hello secured world!";
	}
}
