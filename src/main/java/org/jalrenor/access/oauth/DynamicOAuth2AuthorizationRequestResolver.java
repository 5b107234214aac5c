package org.jalrenor.access.oauth;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.web.DefaultOAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.client.web.OAuth2AuthorizationRequestResolver;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.stereotype.Component;

/**
 * Resolves the authorization request of {@code GET /api/ui/oauth/authorization/{registrationId}}
 * from the registrations of the refreshable repository. Spring adds PKCE to the request of a public
 * client (a setting with {@code pkce}). The registration's hosted domain ({@code hd} metadata) is
 * kept as the request attribute {@code hd}, which the token client sends on.
 */
@Component
public class DynamicOAuth2AuthorizationRequestResolver implements OAuth2AuthorizationRequestResolver {
    public static final String AUTHORIZATION_BASE_URI = "/api/ui/oauth/authorization";
    private static final String HOSTED_DOMAIN = "hd";

    private final DefaultOAuth2AuthorizationRequestResolver delegate;

    public DynamicOAuth2AuthorizationRequestResolver(ClientRegistrationRepository clientRegistrationRepository) {
        this.delegate = new DefaultOAuth2AuthorizationRequestResolver(clientRegistrationRepository, AUTHORIZATION_BASE_URI);
        this.delegate.setAuthorizationRequestCustomizer(builder -> builder.attributes(attributes -> {
            ClientRegistration registration = clientRegistrationRepository.findByRegistrationId(
                    (String) attributes.get(OAuth2ParameterNames.REGISTRATION_ID));
            Map<String, Object> metadata = registration.getProviderDetails().getConfigurationMetadata();
            if (metadata.get(HOSTED_DOMAIN) != null) {
                attributes.put(HOSTED_DOMAIN, metadata.get(HOSTED_DOMAIN));
            }
        }));
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request) {
        return delegate.resolve(request);
    }

    @Override
    public OAuth2AuthorizationRequest resolve(HttpServletRequest request, String clientRegistrationId) {
        return delegate.resolve(request, clientRegistrationId);
    }
}
