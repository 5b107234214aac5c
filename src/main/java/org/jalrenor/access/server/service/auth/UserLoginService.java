package org.jalrenor.access.server.service.auth;

import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.Role;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Service;

/**
 * Logs in users whose identity an outside service (HTTP-SSO proxy, Crowd, OAuth, SAML) vouches for.
 */
@Slf4j
@Service
public class UserLoginService {
    private final UserStore userStore;

    public UserLoginService(UserStore userStore) {
        this.userStore = userStore;
    }

    /**
     * The stored user of that name, or else a new one of the realm when auto creation is on.
     *
     * @throws UsernameNotFoundException when the user does not exist and auto creation is off
     */
    public LoginUser findOrCreateExternalAuthUser(String username, Realm realm, boolean autoUserCreation,
            boolean allowUserToAccessProfile, String email, Set<?> groups) {
        synchronized (userStore) {
            User user = userStore.find(username).orElse(null);
            if (user == null) {
                if (!autoUserCreation) {
                    throw new UsernameNotFoundException("User " + username + " does not exist and auto user creation is off");
                }
                user = UserImpl.builder()
                        .username(username)
                        .email(email)
                        .realm(realm)
                        .role(Role.USER)
                        .profileUpdatable(allowUserToAccessProfile)
                        .groups(groups.stream().map(String::valueOf).collect(Collectors.toSet()))
                        .build();
                userStore.save(user);
                log.info("Created user '{}' of realm {}", username, realm);
            }
            return new LoginUser(user);
        }
    }
}
