/*
 * Lets listeners tell a login refused because the user's invitation is still open apart from other
 * failures. The constructor only passes the token and exception to Spring Security's base failure
 * event.
 */
package org.jalrenor.access.server.service.auth.event;

import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * Published by the authentication manager for a {@code InvitedException}.
 */
public class AuthenticationFailureInvitedEvent extends AbstractAuthenticationFailureEvent {
    public AuthenticationFailureInvitedEvent(Authentication authentication, AuthenticationException exception) {
        super(authentication, exception);
    }
}
