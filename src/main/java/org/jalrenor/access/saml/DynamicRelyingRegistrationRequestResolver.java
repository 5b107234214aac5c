/*
 * Overrides the entity-id step of the parent resolver so that the relying party's entity id is the
 * configured custom base URL. When that URL is missing or blank, it falls back to the base URL
 * taken from the current request. The entity id passed in and the template resolver are not used
 * to build the result.
 */
package org.jalrenor.access.saml;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;
import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.platform.customurl.ArtifactoryCustomUrlService;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.util.StringUtils;

/**
 * Resolves the relying party entity id to the custom base url, falling back to the base url of the request
 * when no custom base url is configured.
 */
@Slf4j
public class DynamicRelyingRegistrationRequestResolver extends DynamicRelyingPartyRegistrationResolver {

    public DynamicRelyingRegistrationRequestResolver(RelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
                                                     ArtifactoryCustomUrlService urlService,
                                                     InternalConfigurationServicePool configurationServicePool) {
        super(relyingPartyRegistrationRepository, urlService, configurationServicePool);
    }

    @Override
    protected String resolveEntityId(String entityId, UnaryOperator<String> templateResolver, HttpServletRequest request) {
        log.debug("Resolving request entity id: {}", entityId);
        // urlService is inherited from the parent class. An Optional holding only whitespace
        // counts as unset, the same as an empty Optional.
        Optional<String> customBaseUrl = urlService.getCustomBaseUrl();
        if (customBaseUrl.isEmpty() || !StringUtils.hasText(customBaseUrl.get())) {
            log.warn("Custom base url is not set, entityId is empty, Please configure custom base url.");
            customBaseUrl = Optional.of(urlService.getBaseUrl(request));
        }
        log.debug("Resolved request entity id: {}", entityId);
        // The returned value is the base URL itself, not the incoming entityId, so every
        // registration resolves to the same entity id.
        return customBaseUrl.get();
    }
}
