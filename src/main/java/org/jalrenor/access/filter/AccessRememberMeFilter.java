package org.jalrenor.access.filter;

import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.web.authentication.RememberMeServices;
import org.springframework.security.web.authentication.rememberme.RememberMeAuthenticationFilter;
import org.springframework.security.web.context.RequestAttributeSecurityContextRepository;
import org.springframework.stereotype.Component;

/**
 * Logs in a caller that brings a valid remember-me cookie. The context is kept for the request
 * only, as the chain is stateless.
 */
@Component
public class AccessRememberMeFilter extends RememberMeAuthenticationFilter {

    public AccessRememberMeFilter(AuthenticationManager authenticationManager, RememberMeServices rememberMeServices) {
        super(authenticationManager, rememberMeServices);
        setSecurityContextRepository(new RequestAttributeSecurityContextRepository());
    }
}
