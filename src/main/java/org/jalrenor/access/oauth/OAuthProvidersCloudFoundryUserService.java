/*
 * Registers a Spring component for the Cloud Foundry provider type; beyond reporting that type,
 * all behaviour is inherited from OAuthProvidersOidcUserService.
 */
package org.jalrenor.access.oauth;

import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.communication.ProxiedRestCommunicationHandler;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.stereotype.Component;

@Component
public class OAuthProvidersCloudFoundryUserService extends OAuthProvidersOidcUserService {

    /**
     * The three collaborators are passed on unchanged; Spring fills them by constructor injection
     * because this is a component with a single constructor.
     */
    public OAuthProvidersCloudFoundryUserService(ProxiedRestCommunicationHandler proxiedRestCommunicationHandler, UserDetailsChecker userDetailsChecker, UserLoginService loginService) {
        super(proxiedRestCommunicationHandler, userDetailsChecker, loginService);
    }

    @Override
    public String providerType() {
        return OAuthProviderTypes.CLOUDFOUNDRY_PROVIDER;
    }
}
