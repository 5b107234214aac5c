package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * The user was invited and has not accepted the invitation yet.
 */
public class InvitedException extends AuthenticationException {
    public InvitedException(String message) {
        super(message);
    }
}
