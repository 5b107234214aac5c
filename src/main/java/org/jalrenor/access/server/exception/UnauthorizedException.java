package org.jalrenor.access.server.exception;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * The caller is not logged in; answered with 401.
 */
public class UnauthorizedException extends WebApplicationException {
    public UnauthorizedException(String message) {
        super(message, Response.Status.UNAUTHORIZED);
    }
}
