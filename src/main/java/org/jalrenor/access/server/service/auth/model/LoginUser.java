/*
 * Wraps a stored User and presents it through both UserDetails and OidcUser. Username, password
 * and a single role authority come from the User. The attributes map serves both as OAuth
 * attributes and as OIDC claims. The one-argument constructor gives empty attributes, which is
 * what the external-login path in UserLoginService uses.
 */
package org.jalrenor.access.server.service.auth.model;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.server.model.User;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

/**
 * The principal of a logged-in user, whatever the way of login: a {@link UserDetails} for the
 * password and remember-me logins, an {@link OidcUser} for the OAuth ones.
 */
public class LoginUser implements UserDetails, OidcUser {
    private final User user;
    /**
     * Kept as given, and returned by both getAttributes and getClaims.
     */
    private final Map<String, Object> attributes;

    public LoginUser(User user) {
        this(user, Map.of());
    }

    public LoginUser(User user, Map<String, Object> attributes) {
        this.user = user;
        this.attributes = attributes;
    }

    public User getUser() {
        return user;
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // For example, a user of Role.USER gets the single authority ROLE_USER; the ROLE_ prefix
        // is what Spring's role checks expect.
        return List.of(new SimpleGrantedAuthority("ROLE_" + user.getRole().name()));
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    @Override
    public String getUsername() {
        return user.getUsername();
    }

    @Override
    public String getName() {
        // Both getName and getUsername give the username, so either interface names the same user.
        return user.getUsername();
    }

    @Override
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    @Override
    public Map<String, Object> getClaims() {
        return attributes;
    }

    @Override
    public OidcUserInfo getUserInfo() {
        // No OIDC user info is kept, so callers get null.
        return null;
    }

    @Override
    public OidcIdToken getIdToken() {
        // No ID token is kept, so callers get null.
        return null;
    }

    @Override
    public String toString() {
        // Shows only the username and realm.
        return "LoginUser{" + user.getUsername() + ", " + user.getRealm() + "}";
    }
}
