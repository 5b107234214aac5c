/*
 * Loads users for OAuth providers of the OPENID type by reusing the OIDC user service it extends
 * unchanged. All three collaborators go straight to the parent constructor, and the only override
 * is providerType, which reports the OPENID value so this service is matched to those providers.
 */
package org.jalrenor.access.oauth;

import org.jalrenor.access.server.model.authentication.OAuthProviderType;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.communication.ProxiedRestCommunicationHandler;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.stereotype.Component;

@Component
public class OAuthProvidersOpenIDUserService extends OAuthProvidersOidcUserService {

    public OAuthProvidersOpenIDUserService(
            ProxiedRestCommunicationHandler proxiedRestCommunicationHandler,
            UserDetailsChecker userDetailsChecker,
            UserLoginService loginService
    ) {
        super(proxiedRestCommunicationHandler, userDetailsChecker, loginService);
    }

    @Override
    public String providerType() {
        return OAuthProviderType.OPENID.value();
    }

}
