package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * The user must log in with a second factor.
 */
public class MultiFactorEnabledException extends AuthenticationException {
    public MultiFactorEnabledException(String message) {
        super(message);
    }
}
