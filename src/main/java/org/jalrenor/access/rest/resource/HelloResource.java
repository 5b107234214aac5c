/*
 * Serves a fixed plain-text greeting for GET requests on the hello path, as a JAX-RS resource that
 * is also a Spring component.
 */
package org.jalrenor.access.rest.resource;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import org.springframework.stereotype.Component;

@Path("hello")
@Component
public class HelloResource {
	@GET
	@Produces(MediaType.TEXT_PLAIN)
	public String sayHello() {
		return "Hello world!";
	}
}
