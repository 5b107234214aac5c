package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * The user may not log in through the UI.
 */
public class UiBlockedException extends AuthenticationException {
    public UiBlockedException(String message) {
        super(message);
    }
}
