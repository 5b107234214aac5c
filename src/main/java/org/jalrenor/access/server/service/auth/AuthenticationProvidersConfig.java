/*
 * Defines the password encoder and the password login provider. The provider loads users through
 * AccessUserDetailsService, refuses any user whose stored password is null, and checks the given
 * password against the stored hash through the delegating encoder.
 */
package org.jalrenor.access.server.service.auth;

import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.dao.DaoAuthenticationProvider;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * The password login of the stored users: the first provider of SecurityConfig's authentication
 * manager.
 */
@Configuration
public class AuthenticationProvidersConfig {

    @Bean
    public PasswordEncoder passwordEncoder() {
        // The delegating encoder reads the {id} prefix of a stored hash to pick the algorithm, and
        // it encodes new passwords with its default, bcrypt.
        return PasswordEncoderFactories.createDelegatingPasswordEncoder();
    }

    @Bean
    @Order(Ordered.HIGHEST_PRECEDENCE)
    public DaoAuthenticationProvider userPasswordAuthenticationProvider(AccessUserDetailsService userDetailsService,
            PasswordEncoder passwordEncoder) {
        // Users of outside services have no password here, so they cannot log in with one.
        DaoAuthenticationProvider provider = new DaoAuthenticationProvider(username -> {
            LoginUser user = userDetailsService.loadUserByUsername(username);
            if (user.getPassword() == null) {
                // By default Spring's provider reports a not-found user as bad credentials, so a
                // user without a password fails the same way as a wrong password.
                throw new UsernameNotFoundException("User " + username + " has no password");
            }
            return user;
        });
        provider.setPasswordEncoder(passwordEncoder);
        return provider;
    }
}
