package org.jalrenor.access.server.service.auth;

import org.springframework.stereotype.Service;

/**
 * Logs callers in and out.
 */
@Service
public class AuthenticationService {
    /**
     * Request attribute holding the name of the request's authenticated user.
     */
    public static final String REQUEST_PROP_USERNAME = "access.authenticated.username";
}
