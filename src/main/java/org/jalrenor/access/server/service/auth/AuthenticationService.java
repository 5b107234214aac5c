/*
 * Sets, reads and clears the thread's security context. Basic credentials are checked by the
 * lazily injected authentication manager, while login sets the given principal directly without
 * any check. getLoggedInPrincipal maps the stored principal to a java.security.Principal and wraps
 * a LoginUser with this server's id. Each write puts in a fresh context rather than changing the
 * current one.
 */
package org.jalrenor.access.server.service.auth;

import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.Base64;
import java.util.List;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.config.AccessConfig;
import org.jalrenor.access.server.service.auth.model.AccessPrincipal;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

/**
 * Logs callers in and out of the current thread's security context.
 */
@Slf4j
@Service
public class AuthenticationService {
    /**
     * Request attribute holding the name of the request's authenticated user.
     */
    public static final String REQUEST_PROP_USERNAME = "access.authenticated.username";
    /**
     * Matched case-insensitively; its length is the number of header characters skipped before the
     * Base64 part.
     */
    private static final String BASIC_PREFIX = "Basic ";

    private final AuthenticationManager authenticationManager;
    private final AccessConfig accessConfig;

    public AuthenticationService(@Lazy AuthenticationManager authenticationManager, AccessConfig accessConfig) {
        this.authenticationManager = authenticationManager;
        this.accessConfig = accessConfig;
    }

    /**
     * Logs in the caller of an Authorization header. Only Basic credentials are known; a request
     * whose credentials fail or are of another kind stays logged out. The originating user and
     * address (of a proxied request) are only logged.
     */
    public void processAuthSymbol(String authHeader, String originatedUsername, String originatedUserAddress) {
        if (StringUtils.isBlank(authHeader) || !StringUtils.startsWithIgnoreCase(authHeader, BASIC_PREFIX)) {
            log.debug("No Basic credentials (originated by '{}' from {})", originatedUsername, originatedUserAddress);
            return;
        }
        try {
            // The decoded text is split at its first colon. For example, "alice:pa:ss" gives user
            // alice and password "pa:ss", so passwords may contain colons but usernames cannot.
            // Invalid Base64 throws IllegalArgumentException, which is caught below.
            String creds = new String(Base64.getDecoder().decode(authHeader.substring(BASIC_PREFIX.length()).trim()),
                    StandardCharsets.UTF_8);
            int colon = creds.indexOf(':');
            if (colon < 0) {
                log.debug("Malformed Basic credentials from {}", originatedUserAddress);
                return;
            }
            setAuthentication(authenticationManager.authenticate(UsernamePasswordAuthenticationToken.unauthenticated(
                    creds.substring(0, colon), creds.substring(colon + 1))));
        } catch (IllegalArgumentException | AuthenticationException e) {
            log.debug("Login of '{}' from {} failed: {}", originatedUsername, originatedUserAddress, e.getMessage());
            // A failure clears the context, so no earlier login on the thread survives a failed
            // attempt.
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * The logged-in user, or null when the caller is not logged in or anonymous.
     */
    public Principal getLoggedInPrincipal() {
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // Unauthenticated and anonymous tokens both count as logged out.
        if (authentication == null || !authentication.isAuthenticated() || authentication instanceof AnonymousAuthenticationToken) {
            return null;
        }
        Object principal = authentication.getPrincipal();
        if (principal instanceof AccessPrincipal accessPrincipal) {
            return accessPrincipal;
        }
        if (principal instanceof LoginUser loginUser) {
            // A LoginUser from the password or remember-me login is wrapped with this server's id;
            // any other principal type gives null.
            return new UserPrincipal(accessConfig.getAccessServerId(), loginUser.getUser());
        }
        return null;
    }

    /**
     * Logs the principal in to the current thread.
     */
    public void login(AccessPrincipal principal) {
        // Only a UserPrincipal gets an authority, ROLE_ plus its role name (for example
        // ROLE_ADMIN); other principals get none.
        List<SimpleGrantedAuthority> authorities = principal instanceof UserPrincipal userPrincipal ?
                List.of(new SimpleGrantedAuthority("ROLE_" + userPrincipal.getUser().getRole().name())) : List.of();
        // Credentials are null, so no secret is kept in the context.
        setAuthentication(UsernamePasswordAuthenticationToken.authenticated(principal, null, authorities));
    }

    public void logout() {
        SecurityContextHolder.clearContext();
    }

    private static void setAuthentication(Authentication authentication) {
        // A new context replaces the old one instead of being changed in place, so a context
        // object held elsewhere is left as it was.
        SecurityContext context = SecurityContextHolder.createEmptyContext();
        context.setAuthentication(authentication);
        SecurityContextHolder.setContext(context);
    }
}
