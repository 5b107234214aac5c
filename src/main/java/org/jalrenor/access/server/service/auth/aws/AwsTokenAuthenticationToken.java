/*
 * Holds an AWS identity login in one of two states. The one-argument constructor builds the
 * unauthenticated request, with the token as credentials and an empty-string principal. The
 * two-argument constructor builds the authenticated result, with the user as principal, the given
 * authorities and no token.
 */
package org.jalrenor.access.server.service.auth.aws;

import java.util.Collection;
import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * An AWS identity token: unauthenticated it carries the token, authenticated the user it maps to.
 */
public class AwsTokenAuthenticationToken extends AbstractAuthenticationToken {
    private final Object principal;
    private final String token;

    public AwsTokenAuthenticationToken(String token) {
        super(List.of());
        // No user is known before the token is verified.
        this.principal = "";
        this.token = token;
    }

    public AwsTokenAuthenticationToken(Object principal, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        // The token is not kept once the login has succeeded.
        this.token = null;
        setAuthenticated(true);
    }

    @Override
    public Object getCredentials() {
        return token;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
