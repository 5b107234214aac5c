/*
 * Holds an HTTP-SSO login in one of two states. The two-string constructor builds the
 * unauthenticated request with the proxy's user name as principal. The principal-and-authorities
 * constructor builds the authenticated result with the LoginUser as principal and marks it
 * authenticated.
 */
package org.jalrenor.access.server.service.auth.httpsso;

import java.util.Collection;
import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * A user named by the HTTP-SSO proxy: unauthenticated it carries the name, authenticated the
 * logged-in user.
 */
public class HttpSsoAuthenticationToken extends AbstractAuthenticationToken {
    private final Object principal;
    /**
     * Holds whatever the caller passed before authentication; the authenticated form always has an
     * empty string here.
     */
    private final String credentials;

    public HttpSsoAuthenticationToken(String principal, String credentials) {
        super(List.of());
        this.principal = principal;
        this.credentials = credentials;
    }

    public HttpSsoAuthenticationToken(Object principal, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        // An empty string, not null, is the credential of the authenticated token.
        this.credentials = "";
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return credentials;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
