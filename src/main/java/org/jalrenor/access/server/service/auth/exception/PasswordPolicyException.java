/*
 * An AuthenticationException carrying only a message, so a breach of the password policy goes
 * through the same failure handling as other login errors.
 */
package org.jalrenor.access.server.service.auth.exception;

import org.springframework.security.core.AuthenticationException;

/**
 * The password breaks the password policy.
 */
public class PasswordPolicyException extends AuthenticationException {
    public PasswordPolicyException(String message) {
        super(message);
    }
}
