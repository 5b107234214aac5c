package org.jalrenor.access.server.security.authentication.ldap;

import org.springframework.security.authentication.AuthenticationServiceException;

/**
 * The LDAP server could not be asked, so the login could not be checked.
 */
public class LdapManagerAuthenticationServiceException extends AuthenticationServiceException {
    public LdapManagerAuthenticationServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
