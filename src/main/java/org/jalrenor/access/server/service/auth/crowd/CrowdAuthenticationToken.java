package org.jalrenor.access.server.service.auth.crowd;

import jakarta.servlet.http.Cookie;

import java.util.Collection;
import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * A Crowd login and its SSO cookie: unauthenticated it carries the cookie a caller brought (or the
 * one of a failed login), authenticated the logged-in user and the cookie to set, if any.
 */
public class CrowdAuthenticationToken extends AbstractAuthenticationToken {
    private final Object principal;
    private final Cookie cookie;

    public CrowdAuthenticationToken(Cookie cookie) {
        super(List.of());
        this.principal = "";
        this.cookie = cookie;
    }

    public CrowdAuthenticationToken(Object principal, Cookie cookie, Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.cookie = cookie;
        setAuthenticated(true);
    }

    public Cookie getCookie() {
        return cookie;
    }

    @Override
    public Object getCredentials() {
        return cookie == null ? null : cookie.getValue();
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
