/*
 * Adds the caller's remote address and a login timestamp to Spring Security's failure event, so
 * listeners can record where and when a login failed. Both values are fixed by whoever publishes
 * the event and are only read afterwards.
 */
package org.jalrenor.access.server.service.auth.event;

import org.springframework.security.authentication.event.AbstractAuthenticationFailureEvent;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;

/**
 * A failed login attempt.
 */
public class LoginAuthFailureEvent extends AbstractAuthenticationFailureEvent {
    private final String remoteAddress;
    /**
     * The event does not take the time itself; it keeps whatever the publisher passes.
     */
    private final long loginTimestamp;

    public LoginAuthFailureEvent(Authentication authentication, AuthenticationException exception,
            String remoteAddress, long loginTimestamp) {
        super(authentication, exception);
        this.remoteAddress = remoteAddress;
        this.loginTimestamp = loginTimestamp;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public long getLoginTimestamp() {
        return loginTimestamp;
    }
}
