package org.jalrenor.access.server.exception;

import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Response;

/**
 * The thing asked for does not exist; answered with 404.
 */
public class NotFoundException extends WebApplicationException {
    public NotFoundException(String message) {
        super(message, Response.Status.NOT_FOUND);
    }
}
