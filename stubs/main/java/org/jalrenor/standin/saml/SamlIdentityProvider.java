/*
 * Stand-in for a SAML 2.0 identity provider (the sign-in service an administrator sets up as a SAML registration).
 * No registry serves one, so this small one runs on OpenSAML 4.0.1 and the JDK's HTTP server on a localhost port.
 * It has its own RSA key pair and self-signed certificate (BouncyCastle). It answers an AuthnRequest (redirect
 * binding on GET /sso, POST binding on POST /sso) for the user it is given with a signed Response - the assertion
 * and the response are signed, and the assertion is encrypted when a service provider certificate is given - as an
 * auto-posting HTML form to the request's assertion consumer service URL. GET /logout answers a plain page.
 * Tests can skip HTTP and call answerRedirect(...) to get the form's fields. Runnable by hand: see main().
 */
package org.jalrenor.standin.saml;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.UnaryOperator;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AttributeValue;
import org.opensaml.saml.saml2.core.Audience;
import org.opensaml.saml.saml2.core.AudienceRestriction;
import org.opensaml.saml.saml2.core.AuthnContext;
import org.opensaml.saml.saml2.core.AuthnContextClassRef;
import org.opensaml.saml.saml2.core.AuthnRequest;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.Conditions;
import org.opensaml.saml.saml2.core.Issuer;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.core.Subject;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.opensaml.saml.saml2.core.SubjectConfirmationData;
import org.opensaml.saml.saml2.encryption.Encrypter;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.security.x509.BasicX509Credential;
import org.opensaml.xmlsec.SignatureSigningParameters;
import org.opensaml.xmlsec.encryption.support.DataEncryptionParameters;
import org.opensaml.xmlsec.encryption.support.EncryptionConstants;
import org.opensaml.xmlsec.encryption.support.KeyEncryptionParameters;
import org.opensaml.xmlsec.keyinfo.impl.X509KeyInfoGeneratorFactory;
import org.opensaml.xmlsec.signature.support.SignatureConstants;
import org.opensaml.xmlsec.signature.support.SignatureSupport;
import org.springframework.security.saml2.core.OpenSamlInitializationService;

/**
 * Turns each AuthnRequest into one signed answer built from settings that the fluent setters
 * change on this shared instance, so every later answer, over HTTP or through answerRedirect, uses
 * the latest user, attributes, audience, encryption certificate, customizer and form target. Both
 * handleSso and answerRedirect go through answer, which unmarshals the request, has buildResponse
 * assemble the Response and has sign customize, sign, encrypt and serialize it. Unlike a real
 * identity provider, it never authenticates anyone: whoever reaches /sso is signed in as the
 * configured user, and the assertion consumer service URL in the request is used without being
 * checked against any registration.
 */
public class SamlIdentityProvider implements AutoCloseable {
    private static final Duration VALIDITY = Duration.ofMinutes(5);

    private final String entityId;
    private final KeyPair keyPair;
    private final X509Certificate certificate;
    private HttpServer server;
    private String nameId = "user";
    private final Map<String, List<String>> attributes = new LinkedHashMap<>();
    private X509Certificate encryptionCertificate;
    private String audience;
    private Consumer<Response> responseCustomizer = response -> {
    };
    private UnaryOperator<String> postTo = UnaryOperator.identity();

    /**
     * An identity provider with the given entity id and a new key pair and certificate.
     */
    public SamlIdentityProvider(String entityId) {
        OpenSamlInitializationService.initialize();
        this.entityId = entityId;
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            this.keyPair = generator.generateKeyPair();
            X500Name subject = new X500Name("CN=SAML identity provider stand-in");
            Instant now = Instant.now();
            this.certificate = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(subject,
                    new BigInteger(64, new SecureRandom()), Date.from(now.minus(Duration.ofDays(1))),
                    Date.from(now.plus(Duration.ofDays(365))), subject, keyPair.getPublic())
                    .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException("Could not create the identity provider's certificate", e);
        }
    }

    /**
     * Serves GET/POST /sso and GET /logout on localhost; port 0 takes a free port.
     */
    public SamlIdentityProvider start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/sso", this::handleSso);
        // Any LogoutRequest sent here is never read, and no LogoutResponse goes back to the
        // service provider, unlike SAML single logout.
        server.createContext("/logout", exchange -> send(exchange, 200,
                "<!DOCTYPE html><html><body><p>Signed out of the identity provider.</p></body></html>"));
        server.start();
        return this;
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getEntityId() {
        return entityId;
    }

    public String getSsoUrl() {
        return baseUrl() + "/sso";
    }

    public String getLogoutUrl() {
        return baseUrl() + "/logout";
    }

    public String getCertificatePem() {
        try {
            return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(
                    certificate.getEncoded()) + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The user the next answers are for: the NameID value.
     */
    public SamlIdentityProvider user(String nameId) {
        this.nameId = nameId;
        return this;
    }

    public SamlIdentityProvider attribute(String name, String... values) {
        attributes.put(name, List.of(values));
        return this;
    }

    /**
     * Encrypts the assertion for this service provider certificate; null answers plain assertions.
     */
    public SamlIdentityProvider encryptFor(X509Certificate serviceProviderCertificate) {
        this.encryptionCertificate = serviceProviderCertificate;
        return this;
    }

    /**
     * The audience of the assertion; by default the Issuer of the AuthnRequest.
     */
    public SamlIdentityProvider audience(String audience) {
        this.audience = audience;
        return this;
    }

    /**
     * Changes each Response before it is signed (for example its Destination or InResponseTo).
     */
    public SamlIdentityProvider responseCustomizer(Consumer<Response> responseCustomizer) {
        this.responseCustomizer = responseCustomizer;
        return this;
    }

    /**
     * Maps the assertion consumer service URL to the form's action (the URL stays the Destination).
     */
    public SamlIdentityProvider postTo(UnaryOperator<String> postTo) {
        this.postTo = postTo;
        return this;
    }

    /**
     * The answer to the redirect the service provider sent the browser to (a URL with the
     * SAMLRequest and RelayState query parameters).
     */
    public Form answerRedirect(String redirectUrl) {
        // Only SAMLRequest and RelayState are read, so a Signature or SigAlg parameter, which a
        // real identity provider verifies in the redirect binding, is ignored.
        Map<String, String> query = parseForm(URI.create(redirectUrl).getRawQuery());
        return answer(query.get("SAMLRequest"), query.get("RelayState"), true);
    }

    /**
     * The answer to an encoded AuthnRequest: base64 of the deflated XML (redirect binding) or of
     * the XML (POST binding).
     */
    private Form answer(String samlRequest, String relayState, boolean deflated) {
        byte[] decoded = Base64.getMimeDecoder().decode(samlRequest);
        String xml = deflated ? inflate(decoded) : new String(decoded, StandardCharsets.UTF_8);
        AuthnRequest request;
        try {
            request = (AuthnRequest) XMLObjectSupport.unmarshallFromInputStream(
                    XMLObjectProviderRegistrySupport.getParserPool(),
                    new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an AuthnRequest: " + e.getMessage(), e);
        }
        // A request that names its endpoint by AssertionConsumerServiceIndex rather than by URL
        // leaves acs null here, where a real identity provider would look the index up in the
        // service provider's metadata.
        String acs = request.getAssertionConsumerServiceURL();
        String requestIssuer = request.getIssuer() == null ? null : request.getIssuer().getValue();
        Response response = buildResponse(request.getID(), acs, audience != null ? audience : requestIssuer);
        return new Form(postTo.apply(acs), Base64.getEncoder().encodeToString(
                sign(response).getBytes(StandardCharsets.UTF_8)), relayState);
    }

    private Response buildResponse(String inResponseTo, String acs, String audienceValue) {
        Instant now = Instant.now();
        Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
        assertion.setID("_" + UUID.randomUUID());
        assertion.setIssueInstant(now);
        assertion.setIssuer(issuer());

        Subject subject = build(Subject.DEFAULT_ELEMENT_NAME);
        NameID name = build(NameID.DEFAULT_ELEMENT_NAME);
        // Whatever NameIDPolicy the request asks for is ignored, and the format is always
        // unspecified.
        name.setFormat(NameID.UNSPECIFIED);
        name.setValue(nameId);
        subject.setNameID(name);
        SubjectConfirmation confirmation = build(SubjectConfirmation.DEFAULT_ELEMENT_NAME);
        confirmation.setMethod(SubjectConfirmation.METHOD_BEARER);
        SubjectConfirmationData data = build(SubjectConfirmationData.DEFAULT_ELEMENT_NAME);
        data.setNotOnOrAfter(now.plus(VALIDITY));
        data.setRecipient(acs);
        data.setInResponseTo(inResponseTo);
        confirmation.setSubjectConfirmationData(data);
        subject.getSubjectConfirmations().add(confirmation);
        assertion.setSubject(subject);

        Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
        conditions.setNotBefore(now.minus(Duration.ofSeconds(30)));
        conditions.setNotOnOrAfter(now.plus(VALIDITY));
        AudienceRestriction restriction = build(AudienceRestriction.DEFAULT_ELEMENT_NAME);
        Audience audienceElement = build(Audience.DEFAULT_ELEMENT_NAME);
        audienceElement.setURI(audienceValue);
        restriction.getAudiences().add(audienceElement);
        conditions.getAudienceRestrictions().add(restriction);
        assertion.setConditions(conditions);

        AuthnStatement authnStatement = build(AuthnStatement.DEFAULT_ELEMENT_NAME);
        authnStatement.setAuthnInstant(now);
        authnStatement.setSessionIndex("_session" + UUID.randomUUID().toString().replace("-", ""));
        AuthnContext authnContext = build(AuthnContext.DEFAULT_ELEMENT_NAME);
        AuthnContextClassRef classRef = build(AuthnContextClassRef.DEFAULT_ELEMENT_NAME);
        // Any RequestedAuthnContext in the request is ignored, and every assertion claims
        // password-protected transport.
        classRef.setURI(AuthnContext.PPT_AUTHN_CTX);
        authnContext.setAuthnContextClassRef(classRef);
        authnStatement.setAuthnContext(authnContext);
        assertion.getAuthnStatements().add(authnStatement);

        if (!attributes.isEmpty()) {
            AttributeStatement statement = build(AttributeStatement.DEFAULT_ELEMENT_NAME);
            attributes.forEach((attributeName, values) -> {
                Attribute attribute = build(Attribute.DEFAULT_ELEMENT_NAME);
                attribute.setName(attributeName);
                for (String value : values) {
                    XSString xsValue = (XSString) XMLObjectProviderRegistrySupport.getBuilderFactory()
                            .getBuilderOrThrow(XSString.TYPE_NAME)
                            .buildObject(AttributeValue.DEFAULT_ELEMENT_NAME, XSString.TYPE_NAME);
                    xsValue.setValue(value);
                    attribute.getAttributeValues().add(xsValue);
                }
                statement.getAttributes().add(attribute);
            });
            assertion.getAttributeStatements().add(statement);
        }

        Response response = build(Response.DEFAULT_ELEMENT_NAME);
        response.setID("_" + UUID.randomUUID());
        response.setIssueInstant(now);
        response.setDestination(acs);
        response.setInResponseTo(inResponseTo);
        response.setIssuer(issuer());
        Status status = build(Status.DEFAULT_ELEMENT_NAME);
        StatusCode statusCode = build(StatusCode.DEFAULT_ELEMENT_NAME);
        // The status is always Success, whereas a real identity provider can answer an error
        // status to the assertion consumer service when it cannot sign the user in.
        statusCode.setValue(StatusCode.SUCCESS);
        status.setStatusCode(statusCode);
        response.setStatus(status);
        response.getAssertions().add(assertion);
        return response;
    }

    /**
     * Runs the customizer, signs the assertion, encrypts it if asked, signs the response; answers the XML.
     */
    private String sign(Response response) {
        responseCustomizer.accept(response);
        try {
            SignatureSigningParameters parameters = new SignatureSigningParameters();
            BasicX509Credential credential = CredentialSupport.getSimpleCredential(certificate, keyPair.getPrivate());
            parameters.setSigningCredential(credential);
            parameters.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
            parameters.setSignatureReferenceDigestMethod(SignatureConstants.ALGO_ID_DIGEST_SHA256);
            parameters.setSignatureCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
            X509KeyInfoGeneratorFactory keyInfo = new X509KeyInfoGeneratorFactory();
            keyInfo.setEmitEntityCertificate(true);
            parameters.setKeyInfoGenerator(keyInfo.newInstance());
            for (Assertion assertion : new ArrayList<>(response.getAssertions())) {
                SignatureSupport.signObject(assertion, parameters);
                if (encryptionCertificate != null) {
                    DataEncryptionParameters dataParameters = new DataEncryptionParameters();
                    dataParameters.setAlgorithm(EncryptionConstants.ALGO_ID_BLOCKCIPHER_AES128);
                    KeyEncryptionParameters keyParameters = new KeyEncryptionParameters();
                    keyParameters.setEncryptionCredential(CredentialSupport.getSimpleCredential(encryptionCertificate, null));
                    keyParameters.setAlgorithm(EncryptionConstants.ALGO_ID_KEYTRANSPORT_RSAOAEP);
                    Encrypter encrypter = new Encrypter(dataParameters, keyParameters);
                    encrypter.setKeyPlacement(Encrypter.KeyPlacement.INLINE);
                    response.getEncryptedAssertions().add(encrypter.encrypt(assertion));
                    response.getAssertions().remove(assertion);
                }
            }
            SignatureSupport.signObject(response, parameters);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            XMLObjectSupport.marshallToOutputStream(response, out);
            return out.toString(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("Could not sign the SAML response", e);
        }
    }

    private Issuer issuer() {
        Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
        issuer.setValue(entityId);
        return issuer;
    }

    @SuppressWarnings("unchecked")
    private static <T extends XMLObject> T build(javax.xml.namespace.QName name) {
        return (T) XMLObjectSupport.buildXMLObject(name);
    }

    private void handleSso(HttpExchange exchange) throws IOException {
        try {
            Form form;
            if ("POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                Map<String, String> fields = parseForm(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                form = answer(fields.get("SAMLRequest"), fields.get("RelayState"), false);
            } else {
                Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
                form = answer(query.get("SAMLRequest"), query.get("RelayState"), true);
            }
            send(exchange, 200, form.html());
        } catch (RuntimeException e) {
            // A failure is answered to the browser as an HTML 400 page, not as a SAML Response
            // with an error status posted back to the service provider.
            send(exchange, 400, "<!DOCTYPE html><html><body><p>" + escape(String.valueOf(e.getMessage()))
                    + "</p></body></html>");
        }
    }

    private String baseUrl() {
        if (server == null) {
            throw new IllegalStateException("The identity provider is not started");
        }
        return "http://localhost:" + server.getAddress().getPort();
    }

    private static void send(HttpExchange exchange, int status, String html) throws IOException {
        byte[] body = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            fields.put(name, value);
        }
        return fields;
    }

    private static String inflate(byte[] deflated) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InflaterOutputStream inflater = new InflaterOutputStream(out, new Inflater(true))) {
            inflater.write(deflated);
        } catch (IOException e) {
            throw new IllegalArgumentException("Could not inflate the SAMLRequest", e);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * The form the identity provider answers: where it posts, and the SAMLResponse and RelayState fields.
     */
    public record Form(String action, String samlResponse, String relayState) {
        public Map<String, String> fields() {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("SAMLResponse", samlResponse);
            if (relayState != null) {
                fields.put("RelayState", relayState);
            }
            return fields;
        }

        public String html() {
            StringBuilder html = new StringBuilder("<!DOCTYPE html><html><body onload=\"document.forms[0].submit()\">")
                    .append("<form method=\"post\" action=\"").append(escape(action)).append("\">");
            fields().forEach((name, value) -> html.append("<input type=\"hidden\" name=\"").append(name)
                    .append("\" value=\"").append(escape(value)).append("\"/>"));
            return html.append("<noscript><button type=\"submit\">Continue</button></noscript></form></body></html>")
                    .toString();
        }
    }

    /**
     * Starts the stand-in until it is stopped. Options: --port N (default 8090), --entity-id ID
     * (default http://localhost:PORT/idp), --user NAME (default user), --attribute NAME=VALUE
     * (repeatable), --encrypt-for FILE (the service provider's PEM certificate), --post-to URL (post
     * the form to URL + "/" + the last path segment of the assertion consumer service URL).
     * Prints the URLs and the certificate to put in the SAML registration.
     */
    public static void main(String[] args) throws Exception {
        Map<String, List<String>> options = new LinkedHashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            options.computeIfAbsent(args[i].replaceFirst("^--", ""), key -> new ArrayList<>()).add(args[i + 1]);
        }
        int port = Integer.parseInt(option(options, "port", "8090"));
        SamlIdentityProvider idp = new SamlIdentityProvider(option(options, "entity-id", "http://localhost:" + port + "/idp"))
                .user(option(options, "user", "user"));
        for (String attribute : options.getOrDefault("attribute", List.of())) {
            String[] nameValue = attribute.split("=", 2);
            idp.attribute(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
        }
        String encryptFor = option(options, "encrypt-for", null);
        if (encryptFor != null) {
            idp.encryptFor((X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(Files.newInputStream(Path.of(encryptFor))));
        }
        String postTo = option(options, "post-to", null);
        if (postTo != null) {
            idp.postTo(acs -> postTo + acs.substring(acs.lastIndexOf('/')));
        }
        idp.start(port);
        System.out.println("SAML identity provider stand-in");
        System.out.println("entity id (serviceProviderName): " + idp.getEntityId());
        System.out.println("loginUrl:  " + idp.getSsoUrl());
        System.out.println("logoutUrl: " + idp.getLogoutUrl());
        System.out.println("certificate:\n" + idp.getCertificatePem());
        System.out.println("Signing in as '" + option(options, "user", "user") + "'. Stop with Ctrl-C.");
        Thread.currentThread().join();
    }

    private static String option(Map<String, List<String>> options, String name, String defaultValue) {
        List<String> values = options.get(name);
        return values == null || values.isEmpty() ? defaultValue : values.get(values.size() - 1);
    }
}
