/*
 * Answers GET /coffee with HTTP 418 and a fixed plain-text message followed by ASCII art; the
 * endpoint keeps no state and calls nothing else.
 */
package org.jalrenor.access.rest.resource;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;

@Component
@Path("coffee")
public class TeapotResource {

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response brewCoffee() {
        // The status code comes from Spring's HttpStatus enum, because the JAX-RS Response.Status
        // enum has no 418 constant.
        return Response
                .status(HttpStatus.I_AM_A_TEAPOT.value())
                .entity("I'm sorry, I can't brew you coffee, I'm a teapot!\n" +
                        "\n" +
                        "YA     JFMC     _  \n" +
                        " XRAY RELEASE  / \\\n" +
                        "    JFROGACCESS _/ \n" +
                        "    DISTRIBUTION   \n" +
                        "    ARTIFACTORY    \n" +
                        "      BINTRAY      \n" +
                        "\n")
                .type(MediaType.TEXT_PLAIN)
                .build();
    }
}
