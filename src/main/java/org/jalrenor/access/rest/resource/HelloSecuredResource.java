/*
 * Answers GET requests on /secured/hello with a fixed plain-text greeting; the class itself
 * performs no checks on the caller.
 */
package org.jalrenor.access.rest.resource;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

@Path("/secured/hello")
@Component
public class HelloSecuredResource {
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String sayHello() {
		return "Hello secured world!";
	}
}
