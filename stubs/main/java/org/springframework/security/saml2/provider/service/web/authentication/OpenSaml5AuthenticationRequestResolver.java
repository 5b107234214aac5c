/*
 * Stand-in for Spring Security's OpenSaml5AuthenticationRequestResolver (spring-security-saml2-service-provider),
 * whose real class needs OpenSAML 5, which no registry serves. Written on OpenSAML 4.0.1 with the members the
 * project calls. It takes Spring's class name: the program's own classes come before the library jar on the class
 * path (target/classes under Maven, BOOT-INF/classes in the Boot jar), so this class is the one loaded.
 * Builds an unsigned AuthnRequest for the registration found from the request path, runs the customizer, and
 * encodes it for the asserting party's binding: deflate + base64 for redirect, base64 for POST.
 */
package org.springframework.security.saml2.provider.service.web.authentication;

import jakarta.servlet.http.HttpServletRequest;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.xml.SAMLConstants;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameIDPolicy;
import org.springframework.security.saml2.Saml2Exception;
import org.springframework.security.saml2.core.OpenSamlInitializationService;
import org.springframework.security.saml2.provider.service.authentication.AbstractSaml2AuthenticationRequest;
import org.springframework.security.saml2.provider.service.authentication.Saml2PostAuthenticationRequest;
import org.springframework.security.saml2.provider.service.authentication.Saml2RedirectAuthenticationRequest;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.Saml2MessageBinding;
import org.springframework.security.saml2.provider.service.web.RelyingPartyRegistrationResolver;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public final class OpenSaml5AuthenticationRequestResolver implements Saml2AuthenticationRequestResolver {
    static {
        OpenSamlInitializationService.initialize();
    }

    private final RelyingPartyRegistrationResolver relyingPartyRegistrationResolver;
    private RequestMatcher requestMatcher = PathPatternRequestMatcher.withDefaults()
            .matcher(Saml2AuthenticationRequestResolver.DEFAULT_AUTHENTICATION_REQUEST_URI);
    private Consumer<AuthnRequestContext> authnRequestCustomizer = context -> {
    };

    public OpenSaml5AuthenticationRequestResolver(RelyingPartyRegistrationResolver relyingPartyRegistrationResolver) {
        Assert.notNull(relyingPartyRegistrationResolver, "relyingPartyRegistrationResolver cannot be null");
        this.relyingPartyRegistrationResolver = relyingPartyRegistrationResolver;
    }

    public void setRequestMatcher(RequestMatcher requestMatcher) {
        Assert.notNull(requestMatcher, "requestMatcher cannot be null");
        this.requestMatcher = requestMatcher;
    }

    public void setAuthnRequestCustomizer(Consumer<AuthnRequestContext> authnRequestCustomizer) {
        Assert.notNull(authnRequestCustomizer, "authnRequestCustomizer cannot be null");
        this.authnRequestCustomizer = authnRequestCustomizer;
    }

    /**
     * The request for the registration named by the matched path, or null when the path does not match or no
     * registration is found.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T extends AbstractSaml2AuthenticationRequest> T resolve(HttpServletRequest request) {
        RequestMatcher.MatchResult match = requestMatcher.matcher(request);
        if (!match.isMatch()) {
            return null;
        }
        RelyingPartyRegistration registration = relyingPartyRegistrationResolver.resolve(request,
                match.getVariables().get("registrationId"));
        if (registration == null) {
            return null;
        }
        // The AuthnRequest is never signed, even when the registration or asserting party asks for
        // signed requests. In that case the library class signs the XML for POST and adds SigAlg
        // and Signature parameters for redirect.
        AuthnRequest authnRequest = buildAuthnRequest(registration);
        authnRequestCustomizer.accept(new AuthnRequestContext(registration, authnRequest));
        String xml = serialize(authnRequest);
        String relayState = UUID.randomUUID().toString();
        String authenticationRequestUri = registration.getAssertingPartyMetadata().getSingleSignOnServiceLocation();
        if (registration.getAssertingPartyMetadata().getSingleSignOnServiceBinding() == Saml2MessageBinding.POST) {
            return (T) Saml2PostAuthenticationRequest.withRelyingPartyRegistration(registration)
                    .samlRequest(Base64.getEncoder().encodeToString(xml.getBytes(StandardCharsets.UTF_8)))
                    .relayState(relayState)
                    .authenticationRequestUri(authenticationRequestUri)
                    .id(authnRequest.getID())
                    .build();
        }
        return (T) Saml2RedirectAuthenticationRequest.withRelyingPartyRegistration(registration)
                .samlRequest(Base64.getEncoder().encodeToString(deflate(xml)))
                .relayState(relayState)
                .authenticationRequestUri(authenticationRequestUri)
                .id(authnRequest.getID())
                .build();
    }

    private static AuthnRequest buildAuthnRequest(RelyingPartyRegistration registration) {
        AuthnRequest authnRequest = (AuthnRequest) XMLObjectSupport.buildXMLObject(AuthnRequest.DEFAULT_ELEMENT_NAME);
        authnRequest.setID("ARQ" + UUID.randomUUID().toString().replace("-", ""));
        authnRequest.setIssueInstant(Instant.now());
        authnRequest.setDestination(registration.getAssertingPartyMetadata().getSingleSignOnServiceLocation());
        authnRequest.setAssertionConsumerServiceURL(registration.getAssertionConsumerServiceLocation());
        authnRequest.setProtocolBinding(registration.getAssertionConsumerServiceBinding() == Saml2MessageBinding.REDIRECT ?
                SAMLConstants.SAML2_REDIRECT_BINDING_URI : SAMLConstants.SAML2_POST_BINDING_URI);
        Issuer issuer = (Issuer) XMLObjectSupport.buildXMLObject(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(registration.getEntityId());
        authnRequest.setIssuer(issuer);
        if (StringUtils.hasText(registration.getNameIdFormat())) {
            NameIDPolicy nameIdPolicy = (NameIDPolicy) XMLObjectSupport.buildXMLObject(NameIDPolicy.DEFAULT_ELEMENT_NAME);
            nameIdPolicy.setFormat(registration.getNameIdFormat());
            authnRequest.setNameIDPolicy(nameIdPolicy);
        }
        return authnRequest;
    }

    private static String serialize(XMLObject object) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLObjectSupport.marshallToOutputStream(object, out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Saml2Exception(e);
        }
    }

    private static byte[] deflate(String xml) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out, new Deflater(Deflater.DEFLATED, true))) {
            deflater.write(xml.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new Saml2Exception("Unable to deflate the AuthnRequest", e);
        }
        return out.toByteArray();
    }

    /**
     * What the AuthnRequest customizer gets: the resolved registration and the AuthnRequest before it is
     * encoded.
     */
    public static final class AuthnRequestContext {
        private final RelyingPartyRegistration registration;
        private final AuthnRequest authnRequest;

        /**
         * The library class's context also carries the incoming HttpServletRequest. This one holds
         * none, so a customizer cannot read the HTTP request.
         */
        public AuthnRequestContext(RelyingPartyRegistration registration, AuthnRequest authnRequest) {
            this.registration = registration;
            this.authnRequest = authnRequest;
        }

        public RelyingPartyRegistration getRelyingPartyRegistration() {
            return registration;
        }

        public AuthnRequest getAuthnRequest() {
            return authnRequest;
        }
    }
}
