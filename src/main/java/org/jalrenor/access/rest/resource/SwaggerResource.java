/*
 * Serves the flattened, fully resolved API description as JSON or YAML to logged-in callers. On
 * each request it parses swagger/index.yaml again with reference resolution and flattening turned
 * on, then writes the model as pretty-printed text in the format named by the path suffix.
 */
package org.jalrenor.access.rest.resource;

import io.swagger.models.Swagger;
import io.swagger.parser.SwaggerParser;
import io.swagger.parser.util.ParseOptions;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.jalrenor.access.server.service.auth.AuthorizationService;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.YamlUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Path("/swagger.{type:json|yaml}")
public class SwaggerResource {
    private static final String APPLICATION_YAML = "application/yaml";
    private final SwaggerParser swaggerParser;
    private final AuthorizationService authorizationService;

    @Autowired
    public SwaggerResource(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
        this.swaggerParser = new SwaggerParser();
    }

    @GET
    @Produces({MediaType.APPLICATION_JSON, APPLICATION_YAML})
    public Response getListing(@PathParam("type") String type) {
        // The login check runs before any parsing, so anonymous callers never cause the
        // description files to be read.
        authorizationService.assertLoggedIn();
        ParseOptions options = new ParseOptions();
        options.setFlatten(true);
        options.setResolve(true);
        // The null argument passes no authorization values for fetching remote references, and the
        // file is parsed again on every call, with no caching.
        Swagger swagger = swaggerParser.read("swagger/index.yaml", null, options);
        Response response;
        switch (type) {
            case "yaml":
                response = Response.ok(YamlUtils.getInstance().valueToString(swagger, true)).build();
                break;
            case "json":
                response = Response.ok(JsonUtils.getInstance().valueToString(swagger, true)).build();
                break;
            // Because the path regex already limits type to json or yaml, this 400 branch is only
            // a guard.
            default:
                response = Response.status(Response.Status.BAD_REQUEST).build();
        }
        return response;
    }
}
