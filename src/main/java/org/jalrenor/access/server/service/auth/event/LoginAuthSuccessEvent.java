/*
 * Adds the caller's remote address and a login timestamp to Spring Security's success event, so
 * listeners can record where and when a login succeeded. Both values are fixed when the event is
 * created.
 */
package org.jalrenor.access.server.service.auth.event;

import org.springframework.security.authentication.event.AuthenticationSuccessEvent;
import org.springframework.security.core.Authentication;

/**
 * A successful login attempt.
 */
public class LoginAuthSuccessEvent extends AuthenticationSuccessEvent {
    private final String remoteAddress;
    /**
     * Set by the publisher, not read from a clock here.
     */
    private final long loginTimestamp;

    public LoginAuthSuccessEvent(Authentication authentication, String remoteAddress, long loginTimestamp) {
        super(authentication);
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
