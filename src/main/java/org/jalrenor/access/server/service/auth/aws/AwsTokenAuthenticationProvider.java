/*
 * Authenticates an AwsTokenAuthenticationToken in two steps. First the raw token is verified
 * through AwsIdentityTokens, then the verified identity's name is looked up through
 * AccessUserDetailsService. The result is an authenticated token carrying the user's authorities.
 * No user is created here, and both kinds of failure surface as BadCredentialsException.
 */
package org.jalrenor.access.server.service.auth.aws;

import org.jalrenor.access.server.service.auth.AccessUserDetailsService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.standin.aws.AwsIdentityTokens;
import org.jalrenor.standin.aws.AwsIdentityTokens.CallerIdentity;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

/**
 * Has AWS verify the identity token and logs in the stored user named by the identity (the last
 * part of its ARN).
 */
@Component
public class AwsTokenAuthenticationProvider implements AuthenticationProvider {
    private final AccessUserDetailsService userDetailsService;

    public AwsTokenAuthenticationProvider(AccessUserDetailsService userDetailsService) {
        this.userDetailsService = userDetailsService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        CallerIdentity identity;
        try {
            // The unauthenticated token keeps the raw token string as its credentials, which this
            // cast relies on.
            identity = AwsIdentityTokens.verify((String) authentication.getCredentials());
        } catch (AwsIdentityTokens.InvalidTokenException e) {
            // An invalid token is reported as bad credentials, so it is treated as a failed login
            // rather than an internal error.
            throw new BadCredentialsException("Invalid AWS token: " + e.getMessage());
        }
        LoginUser user;
        try {
            user = userDetailsService.loadUserByUsername(identity.getName());
        } catch (UsernameNotFoundException e) {
            // The message names the ARN, so a refused login shows which AWS identity had no stored
            // user.
            throw new BadCredentialsException("No user for the AWS identity " + identity.arn());
        }
        AwsTokenAuthenticationToken result = new AwsTokenAuthenticationToken(user, user.getAuthorities());
        // The incoming request details are carried over to the authenticated token.
        result.setDetails(authentication.getDetails());
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only AWS token requests are handled, so other kinds of login go to other providers.
        return AwsTokenAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
