/*
 * Keeps outgoing SAML authentication requests in a shared cache keyed by the AuthnRequest ID, so a
 * response can be matched without the HTTP session. Saving parses the outgoing request to get its
 * ID. Loading parses the incoming SAMLResponse, reads its InResponseTo, removes the matching entry
 * and rebuilds the request object using the current relying party registration.
 */
package org.jalrenor.access.saml;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.EnrichedCache;
import org.jalrenor.access.server.service.auth.saml.Saml2AccessAuthRequest;
import org.jalrenor.access.server.service.auth.saml.SamlRequestMapper;
import org.jalrenor.access.server.service.auth.saml.SamlResponseMapper;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Response;
import org.springframework.security.saml2.core.Saml2ParameterNames;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.web.Saml2AuthenticationRequestRepository;
import org.springframework.stereotype.Component;

/**
 * Stores SAML authentication requests in a cache keyed by the AuthnRequest ID instead of the HTTP session,
 * and matches incoming responses to them by their InResponseTo value.
 */
@Slf4j
@Component
public class Saml2SessionAuthenticationRequestRepository implements Saml2AuthenticationRequestRepository<AbstractSaml2AuthenticationRequest> {
    private final SamlRequestMapper requestMapper;
    private final SamlResponseMapper samlResponseMapper;

    private final EnrichedCache<String, Saml2AccessAuthRequest> requestCache;
    private final RefreshableRelyingPartyRegistrationRepository repository;

    public Saml2SessionAuthenticationRequestRepository(EnrichedCache<String, Saml2AccessAuthRequest> requestCache, RefreshableRelyingPartyRegistrationRepository repository) {
        this.requestCache = requestCache;
        this.repository = repository;
        this.requestMapper = new SamlRequestMapper();
        this.samlResponseMapper = new SamlResponseMapper();
    }

    /**
     * Loads the request matching the response's InResponseTo value and removes it from the cache.
     */
    @Override
    public AbstractSaml2AuthenticationRequest loadAuthenticationRequest(HttpServletRequest request) {
        String saml2Response = request.getParameter(Saml2ParameterNames.SAML_RESPONSE);
        // A request without a SAMLResponse parameter, such as one that is not a SAML callback,
        // yields null.
        if (StringUtils.isBlank(saml2Response)) {
            return null;
        }
        Response response = samlResponseMapper.parseResponse(saml2Response);
        String inResponseTo = response.getInResponseTo();
        if (StringUtils.isBlank(inResponseTo)) {
            log.debug("No in response was found");
            return null;
        }
        // The entry is removed, not just read, so each stored request can be matched only once; a
        // second response with the same InResponseTo finds nothing and gets null.
        Saml2AccessAuthRequest samlReq = requestCache.removeValue(inResponseTo);
        if (samlReq == null) {
            log.debug("no request was found for ID [{}]", inResponseTo);
            return null;
        }
        log.debug("removing key {}, saml request [{}] is redirect {} registrationId {}", inResponseTo, samlReq.getSamlRequest(),
                samlReq.isRedirect(), samlReq.getRelyingPartyRegistrationId());
        // The registration is looked up again at this point, so it reflects the current settings,
        // and any NotFoundException or IllegalArgumentException from the repository passes to the
        // caller.
        return samlReq.getAbstractRequest(repository.findByRegistrationId(samlReq.getRelyingPartyRegistrationId()));
    }

    @Override
    public void saveAuthenticationRequest(AbstractSaml2AuthenticationRequest authenticationRequest, HttpServletRequest request, HttpServletResponse response) {
        AuthnRequest authnRequest = requestMapper.parseRequest(authenticationRequest);
        log.debug("saving request saml {}, registrationID {}, is binding {} ", authenticationRequest.getSamlRequest(),
                authenticationRequest.getRelyingPartyRegistrationId(), authenticationRequest.getBinding());
        // The key is the ID inside the AuthnRequest, which is the value the identity provider
        // echoes back as InResponseTo.
        requestCache.put(authnRequest.getID(), new Saml2AccessAuthRequest(authenticationRequest));
    }

    @Override
    public AbstractSaml2AuthenticationRequest removeAuthenticationRequest(HttpServletRequest request, HttpServletResponse response) {
        // Removing and loading are the same operation, because loading already takes the entry out
        // of the cache.
        return loadAuthenticationRequest(request);
    }
}
