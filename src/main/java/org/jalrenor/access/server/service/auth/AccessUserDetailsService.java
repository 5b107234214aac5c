/*
 * Looks up a user in the user store by name and wraps it as a LoginUser for Spring Security's
 * login checks. An unknown name throws UsernameNotFoundException, which the login providers treat
 * as a failed login.
 */
package org.jalrenor.access.server.service.auth;

import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Loads the stored users for the password and remember-me logins.
 */
@Service
public class AccessUserDetailsService implements UserDetailsService {
    private final UserStore userStore;

    public AccessUserDetailsService(UserStore userStore) {
        this.userStore = userStore;
    }

    @Override
    public LoginUser loadUserByUsername(String username) {
        return userStore.find(username).map(LoginUser::new)
                .orElseThrow(() -> new UsernameNotFoundException("User " + username + " not found"));
    }
}
