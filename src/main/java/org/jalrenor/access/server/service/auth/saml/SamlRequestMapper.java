/*
 * Recovers the OpenSAML AuthnRequest from an encoded Spring authentication request: the base64
 * text goes through Saml2Utils decoding, inflation when needed and unmarshalling, and any other
 * SAML element is rejected with a Saml2Exception.
 */
package org.jalrenor.access.server.service.auth.saml;

import java.nio.charset.StandardCharsets;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.springframework.security.saml2.Saml2Exception;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.registration.Saml2MessageBinding;

/**
 * Reads the AuthnRequest back out of an encoded authentication request.
 */
public class SamlRequestMapper {

    /**
     * Base64-decodes the SAMLRequest, inflates it for the redirect binding, and parses it.
     */
    public AuthnRequest parseRequest(AbstractSaml2AuthenticationRequest request) {
        byte[] decoded = Saml2Utils.samlDecode(request.getSamlRequest());
        // Only the redirect binding deflates the message. The POST binding carries plain base64
        // XML, so its bytes are read directly as UTF-8.
        String xml = request.getBinding() == Saml2MessageBinding.REDIRECT ?
                Saml2Utils.samlInflate(decoded) : new String(decoded, StandardCharsets.UTF_8);
        XMLObject object = Saml2Utils.unmarshal(xml);
        if (object instanceof AuthnRequest authnRequest) {
            return authnRequest;
        }
        throw new Saml2Exception("Not an AuthnRequest: " + object.getElementQName());
    }
}
