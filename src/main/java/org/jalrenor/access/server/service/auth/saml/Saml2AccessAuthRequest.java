/*
 * Converts a Spring Security SAML2 authentication request into plain serializable fields and back
 * again. The constructor copies the request's values and records whether its binding was redirect.
 * getAbstractRequest rebuilds the same kind of request from those values, using a
 * RelyingPartyRegistration that the caller supplies. Only the redirect form keeps a signature
 * algorithm and a signature.
 */
package org.jalrenor.access.server.service.auth.saml;

import java.io.Serializable;

import lombok.Getter;

import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.authentication.Saml2PostAuthenticationRequest;
import org.springframework.security.saml2.provider.service.authentication.Saml2RedirectAuthenticationRequest;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.Saml2MessageBinding;

/**
 * A sent authentication request as kept until its response comes: its values without the
 * registration, which is looked up again when the request is rebuilt.
 */
@Getter
public class Saml2AccessAuthRequest implements Serializable {
    private final String samlRequest;
    private final String relayState;
    private final String authenticationRequestUri;
    /**
     * Kept so the caller can find the registration again when rebuilding, since the registration
     * itself is not stored.
     */
    private final String relyingPartyRegistrationId;
    private final String id;
    /**
     * A boolean stands in for the binding, so any binding other than REDIRECT is rebuilt as POST.
     */
    private final boolean redirect;
    private final String sigAlg;
    private final String signature;

    public Saml2AccessAuthRequest(AbstractSaml2AuthenticationRequest request) {
        this.samlRequest = request.getSamlRequest();
        this.relayState = request.getRelayState();
        this.authenticationRequestUri = request.getAuthenticationRequestUri();
        this.relyingPartyRegistrationId = request.getRelyingPartyRegistrationId();
        this.id = request.getId();
        this.redirect = request.getBinding() == Saml2MessageBinding.REDIRECT;
        // Only the redirect request type carries sigAlg and signature, so for POST both stay null.
        if (request instanceof Saml2RedirectAuthenticationRequest redirectRequest) {
            this.sigAlg = redirectRequest.getSigAlg();
            this.signature = redirectRequest.getSignature();
        } else {
            this.sigAlg = null;
            this.signature = null;
        }
    }

    /**
     * The request again, as the redirect or POST request it was, for the given registration.
     */
    public AbstractSaml2AuthenticationRequest getAbstractRequest(RelyingPartyRegistration registration) {
        // For example, a request sent with the REDIRECT binding comes back as a
        // Saml2RedirectAuthenticationRequest with the same id, relay state, signature algorithm
        // and signature it had when sent.
        if (redirect) {
            return Saml2RedirectAuthenticationRequest.withRelyingPartyRegistration(registration)
                    .samlRequest(samlRequest)
                    .relayState(relayState)
                    .authenticationRequestUri(authenticationRequestUri)
                    .id(id)
                    .sigAlg(sigAlg)
                    .signature(signature)
                    .build();
        }
        // A POST request is rebuilt from the request, relay state, URI and id only.
        return Saml2PostAuthenticationRequest.withRelyingPartyRegistration(registration)
                .samlRequest(samlRequest)
                .relayState(relayState)
                .authenticationRequestUri(authenticationRequestUri)
                .id(id)
                .build();
    }
}
