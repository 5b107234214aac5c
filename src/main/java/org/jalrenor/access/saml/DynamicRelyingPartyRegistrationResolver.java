/*
 * Turns a stored SAML relying party registration into one fit for the current request. It picks
 * the registration by the given id, or else by the request path, and takes the base URL from the
 * custom URL service, or from the request when none is set. It then expands the placeholders in
 * the entity id and in the assertion consumer and single logout locations, keeping every other
 * part of the registration as stored. A blank or unknown id gives null.
 */
package org.jalrenor.access.saml;

import jakarta.servlet.http.HttpServletRequest;

import java.util.function.UnaryOperator;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.configuration.InternalConfigurationServicePool;
import org.jalrenor.access.server.service.platform.customurl.ArtifactoryCustomUrlService;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Finds the registration by id (without an id, the last segment of the request path) and expands
 * its URL templates ({baseUrl}, {registrationId}, {baseScheme}, {baseHost}, {basePort},
 * {basePath}) with the custom base URL, or else the base URL of the request.
 */
@Slf4j
public class DynamicRelyingPartyRegistrationResolver implements RelyingPartyRegistrationResolver {
    private final RelyingPartyRegistrationRepository relyingPartyRegistrationRepository;
    /**
     * Protected so that subclasses overriding resolveEntityId can reach the URL service.
     */
    protected final ArtifactoryCustomUrlService urlService;

    public DynamicRelyingPartyRegistrationResolver(RelyingPartyRegistrationRepository relyingPartyRegistrationRepository,
                                                   ArtifactoryCustomUrlService urlService,
                                                   InternalConfigurationServicePool configurationServicePool) {
        this.relyingPartyRegistrationRepository = relyingPartyRegistrationRepository;
        this.urlService = urlService;
    }

    @Override
    public RelyingPartyRegistration resolve(HttpServletRequest request, String registrationId) {
        String id = registrationId != null ? registrationId : registrationIdFromPath(request);
        // A path made only of slashes yields an empty id, which ends here with null.
        if (!StringUtils.hasText(id)) {
            return null;
        }
        RelyingPartyRegistration registration = relyingPartyRegistrationRepository.findByRegistrationId(id);
        if (registration == null) {
            return null;
        }
        // A configured custom base URL wins over the address the request came to, so the expanded
        // locations do not depend on which address the caller used.
        String baseUrl = urlService.getCustomBaseUrl().orElseGet(() -> urlService.getBaseUrl(request));
        log.trace("Resolving registration {} with base url {}", id, baseUrl);
        UnaryOperator<String> templateResolver = template -> expand(template, baseUrl, registration.getRegistrationId());
        return registration.mutate()
                .entityId(resolveEntityId(registration.getEntityId(), templateResolver, request))
                .assertionConsumerServiceLocation(templateResolver.apply(registration.getAssertionConsumerServiceLocation()))
                .singleLogoutServiceLocation(templateResolver.apply(registration.getSingleLogoutServiceLocation()))
                .singleLogoutServiceResponseLocation(
                        templateResolver.apply(registration.getSingleLogoutServiceResponseLocation()))
                .build();
    }

    /**
     * The relying party's entity id: the template expanded.
     */
    protected String resolveEntityId(String entityId, UnaryOperator<String> templateResolver, HttpServletRequest request) {
        return templateResolver.apply(entityId);
    }

    private static String registrationIdFromPath(HttpServletRequest request) {
        // Example: with no id given, a request to /api/ui/saml/sso/okta/ gives okta, since
        // trailing slashes are trimmed before the last segment is taken.
        String path = StringUtils.trimTrailingCharacter(request.getRequestURI(), '/');
        // When the path has no slash, lastIndexOf gives -1 and the whole path becomes the id.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static String expand(String template, String baseUrl, String registrationId) {
        if (template == null) {
            return null;
        }
        // Example: a base URL with scheme https, host h, port 8443 and path /access expands
        // {basePort} to :8443 and {basePath} to /access; without an explicit port, {basePort}
        // becomes empty.
        UriComponents base = UriComponentsBuilder.fromUriString(baseUrl).build();
        // Every occurrence of each placeholder is replaced, and {baseUrl} goes in exactly as
        // given, without the parsing used for the other parts.
        return template.replace("{baseUrl}", baseUrl)
                .replace("{registrationId}", registrationId)
                .replace("{baseScheme}", String.valueOf(base.getScheme()))
                .replace("{baseHost}", String.valueOf(base.getHost()))
                .replace("{basePort}", base.getPort() == -1 ? "" : ":" + base.getPort())
                .replace("{basePath}", base.getPath() == null ? "" : base.getPath());
    }
}
