package org.jalrenor.access.server.service.auth;

import org.springframework.security.web.authentication.rememberme.TokenBasedRememberMeServices;
import org.springframework.stereotype.Component;

/**
 * Issues the remember-me cookie on a successful login that asks for it (request parameter
 * {@code remember-me=true}) and logs the user in from it later. The cookie is signed with the key
 * that SecurityConfig's RememberMeAuthenticationProvider checks.
 */
@Component
public class AccessRememberMeServices extends TokenBasedRememberMeServices {
    public static final String KEY = "jfac";

    public AccessRememberMeServices(AccessUserDetailsService userDetailsService) {
        super(KEY, userDetailsService);
    }
}
