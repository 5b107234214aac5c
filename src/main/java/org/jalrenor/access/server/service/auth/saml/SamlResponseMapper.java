package org.jalrenor.access.server.service.auth.saml;

import java.nio.charset.StandardCharsets;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.saml.saml2.core.Response;
import org.springframework.security.saml2.Saml2Exception;

/**
 * Reads the Response out of a SAMLResponse parameter.
 */
public class SamlResponseMapper {

    /**
     * Base64-decodes the SAMLResponse (inflating it when it came deflated, as the redirect binding
     * sends it) and parses it.
     */
    public Response parseResponse(String samlResponse) {
        byte[] decoded = Saml2Utils.samlDecode(samlResponse);
        String xml = new String(decoded, StandardCharsets.UTF_8);
        if (!xml.stripLeading().startsWith("<")) {
            xml = Saml2Utils.samlInflate(decoded);
        }
        XMLObject object = Saml2Utils.unmarshal(xml);
        if (object instanceof Response response) {
            return response;
        }
        throw new Saml2Exception("Not a SAML Response: " + object.getElementQName());
    }
}
