/*
 * Stand-in for Spring Security's OpenSaml5AuthenticationProvider (spring-security-saml2-service-provider), whose
 * real class needs OpenSAML 5, which no registry serves. Written on OpenSAML 4.0.1 with the members and nested
 * types the project calls. It takes Spring's class name: the program's own classes come before the library jar on
 * the class path (target/classes under Maven, BOOT-INF/classes in the Boot jar), so this class is the one loaded.
 *
 * authenticate() parses the SAML Response of a Saml2AuthenticationToken, verifies the signature of the response
 * and of each signed assertion against the asserting party's verification certificates, decrypts encrypted
 * assertions (only in a signed response), identifiers and attributes with the registration's decryption
 * credentials, runs the response validator (status, destination, issuer, InResponseTo, assertions present) and the
 * assertion validator (OpenSAML's SAML 2.0 assertion validator: time with clock skew, audiences, bearer subject
 * confirmation with recipients and InResponseTo, issuer) and answers a Saml2AssertionAuthentication with the name
 * id, session indexes and attributes of the first assertion. Failures throw Saml2AuthenticationException with
 * Spring's error codes (Saml2ErrorCodes).
 */
package org.springframework.security.saml2.provider.service.authentication;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.xml.namespace.QName;

import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.schema.XSAny;
import org.opensaml.core.xml.schema.XSBoolean;
import org.opensaml.core.xml.schema.XSDateTime;
import org.opensaml.core.xml.schema.XSInteger;
import org.opensaml.core.xml.schema.XSString;
import org.opensaml.core.xml.schema.XSURI;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.opensaml.saml.common.SignableSAMLObject;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.assertion.ConditionValidator;
import org.opensaml.saml.saml2.assertion.SAML20AssertionValidator;
import org.opensaml.saml.saml2.assertion.SAML2AssertionValidationParameters;
import org.opensaml.saml.saml2.assertion.impl.AudienceRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.BearerSubjectConfirmationValidator;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.Attribute;
import org.opensaml.saml.saml2.core.AttributeStatement;
import org.opensaml.saml.saml2.core.AuthnStatement;
import org.opensaml.saml.saml2.core.EncryptedAssertion;
import org.opensaml.saml.saml2.core.EncryptedAttribute;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.OneTimeUse;
import org.opensaml.saml.saml2.core.ProxyRestriction;
import org.opensaml.saml.saml2.core.Response;
import org.opensaml.saml.saml2.core.StatusCode;
import org.opensaml.saml.saml2.encryption.Decrypter;
import org.opensaml.saml.saml2.encryption.EncryptedElementTypeEncryptedKeyResolver;
import org.opensaml.saml.security.impl.SAMLSignatureProfileValidator;
import org.opensaml.security.credential.Credential;
import org.opensaml.security.credential.CredentialSupport;
import org.opensaml.xmlsec.encryption.support.ChainingEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.InlineEncryptedKeyResolver;
import org.opensaml.xmlsec.encryption.support.SimpleRetrievalMethodEncryptedKeyResolver;
import org.opensaml.xmlsec.keyinfo.impl.CollectionKeyInfoCredentialResolver;
import org.opensaml.xmlsec.signature.support.SignatureException;
import org.opensaml.xmlsec.signature.support.SignatureValidator;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.saml2.core.OpenSamlInitializationService;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ErrorCodes;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

public final class OpenSaml5AuthenticationProvider implements AuthenticationProvider {
    static {
        OpenSamlInitializationService.initialize();
    }

    private Converter<ResponseToken, Saml2ResponseValidatorResult> responseValidator = ResponseValidator.withDefaults();
    private Converter<AssertionToken, Saml2ResponseValidatorResult> assertionValidator =
            AssertionValidator.builder().build();

    public OpenSaml5AuthenticationProvider() {
    }

    public void setResponseValidator(Converter<ResponseToken, Saml2ResponseValidatorResult> responseValidator) {
        Assert.notNull(responseValidator, "responseValidator cannot be null");
        this.responseValidator = responseValidator;
    }

    public void setAssertionValidator(Converter<AssertionToken, Saml2ResponseValidatorResult> assertionValidator) {
        Assert.notNull(assertionValidator, "assertionValidator cannot be null");
        this.assertionValidator = assertionValidator;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        Saml2AuthenticationToken token = (Saml2AuthenticationToken) authentication;
        Response response = parse(token.getSaml2Response());
        RelyingPartyRegistration registration = token.getRelyingPartyRegistration();
        List<Credential> verificationCredentials = registration.getAssertingPartyMetadata()
                .getVerificationX509Credentials().stream()
                .map(credential -> (Credential) CredentialSupport.getSimpleCredential(credential.getCertificate(), null))
                .toList();

        Saml2ResponseValidatorResult result = Saml2ResponseValidatorResult.success();
        boolean responseSigned = response.isSigned();
        if (responseSigned) {
            result = result.concat(verifySignature(response, "response [" + response.getID() + "]",
                    verificationCredentials));
        }
        if (!response.getEncryptedAssertions().isEmpty()) {
            if (responseSigned) {
                decryptAssertions(response, registration);
            } else {
                result = result.concat(new Saml2Error(Saml2ErrorCodes.INVALID_SIGNATURE,
                        "Did not decrypt response [" + response.getID() + "] since it is not signed"));
            }
        }
        result = result.concat(responseValidator.convert(new ResponseToken(response, token)));
        boolean allAssertionsSigned = true;
        for (Assertion assertion : response.getAssertions()) {
            if (assertion.isSigned()) {
                result = result.concat(verifySignature(assertion, "assertion [" + assertion.getID() + "]",
                        verificationCredentials));
            }
            allAssertionsSigned = allAssertionsSigned && assertion.isSigned();
            if (responseSigned || assertion.isSigned()) {
                decryptAssertionElements(assertion, registration);
            }
            result = result.concat(assertionValidator.convert(new AssertionToken(assertion, token)));
        }
        if (!responseSigned && !allAssertionsSigned) {
            result = result.concat(new Saml2Error(Saml2ErrorCodes.INVALID_SIGNATURE,
                    "Either the response or one of the assertions is unsigned. "
                            + "Please either sign the response or all of the assertions."));
        }
        Assertion first = response.getAssertions().isEmpty() ? null : response.getAssertions().get(0);
        if (first != null && nameId(first) == null) {
            result = result.concat(Saml2Error.subjectNotFound("Assertion [" + first.getID() + "] is missing a subject"));
        }
        if (result.hasErrors()) {
            Collection<Saml2Error> errors = result.getErrors();
            Saml2Error error = errors.iterator().next();
            // The exception takes the first error's code but joins the descriptions of all errors
            // with "; ". The library class reports the first error alone.
            throw new Saml2AuthenticationException(error, errors.stream().map(Saml2Error::getDescription)
                    .collect(Collectors.joining("; ")));
        }
        return toAuthentication(token, first);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        return authentication != null && Saml2AuthenticationToken.class.isAssignableFrom(authentication);
    }

    private static Response parse(String xml) {
        XMLObject object;
        try {
            object = XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                    new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new Saml2AuthenticationException(Saml2Error.malformedResponseData(e.getMessage()), e);
        }
        if (object instanceof Response response) {
            return response;
        }
        throw new Saml2AuthenticationException(new Saml2Error(Saml2ErrorCodes.UNKNOWN_RESPONSE_CLASS,
                "Invalid response class: " + object.getClass().getName()));
    }

    private static Saml2ResponseValidatorResult verifySignature(SignableSAMLObject object, String what,
                                                                List<Credential> credentials) {
        try {
            new SAMLSignatureProfileValidator().validate(object.getSignature());
        } catch (SignatureException e) {
            return Saml2ResponseValidatorResult.failure(new Saml2Error(Saml2ErrorCodes.INVALID_SIGNATURE,
                    "Invalid signature for " + what + ": " + e.getMessage()));
        }
        for (Credential credential : credentials) {
            try {
                SignatureValidator.validate(object.getSignature(), credential);
                return Saml2ResponseValidatorResult.success();
            } catch (SignatureException e) {
                // try the next verification certificate
            }
        }
        return Saml2ResponseValidatorResult.failure(new Saml2Error(Saml2ErrorCodes.INVALID_SIGNATURE,
                "Invalid signature for " + what));
    }

    private static Decrypter decrypter(RelyingPartyRegistration registration) {
        List<Credential> credentials = new ArrayList<>();
        for (Saml2X509Credential key : registration.getDecryptionX509Credentials()) {
            credentials.add(CredentialSupport.getSimpleCredential(key.getCertificate(), key.getPrivateKey()));
        }
        Decrypter decrypter = new Decrypter(null, new CollectionKeyInfoCredentialResolver(credentials),
                new ChainingEncryptedKeyResolver(Arrays.asList(new InlineEncryptedKeyResolver(),
                        new EncryptedElementTypeEncryptedKeyResolver(), new SimpleRetrievalMethodEncryptedKeyResolver())));
        // keeps each decrypted element in its own document, so its signature can still be checked
        decrypter.setRootInNewDocument(true);
        return decrypter;
    }

    private static void decryptAssertions(Response response, RelyingPartyRegistration registration) {
        Decrypter decrypter = decrypter(registration);
        try {
            for (EncryptedAssertion encrypted : response.getEncryptedAssertions()) {
                response.getAssertions().add(decrypter.decrypt(encrypted));
            }
        } catch (Exception e) {
            throw new Saml2AuthenticationException(Saml2Error.decryptionError(e.getMessage()), e);
        }
    }

    private static void decryptAssertionElements(Assertion assertion, RelyingPartyRegistration registration) {
        boolean encryptedId = assertion.getSubject() != null && assertion.getSubject().getEncryptedID() != null;
        boolean encryptedAttributes = assertion.getAttributeStatements().stream()
                .anyMatch(statement -> !statement.getEncryptedAttributes().isEmpty());
        if (!encryptedId && !encryptedAttributes) {
            return;
        }
        Decrypter decrypter = decrypter(registration);
        try {
            if (encryptedId) {
                assertion.getSubject().setNameID((NameID) decrypter.decrypt(assertion.getSubject().getEncryptedID()));
            }
            for (AttributeStatement statement : assertion.getAttributeStatements()) {
                for (EncryptedAttribute encrypted : statement.getEncryptedAttributes()) {
                    statement.getAttributes().add(decrypter.decrypt(encrypted));
                }
            }
        } catch (Exception e) {
            throw new Saml2AuthenticationException(Saml2Error.decryptionError(e.getMessage()), e);
        }
    }

    private static String nameId(Assertion assertion) {
        if (assertion.getSubject() == null || assertion.getSubject().getNameID() == null) {
            return null;
        }
        return StringUtils.hasText(assertion.getSubject().getNameID().getValue()) ?
                assertion.getSubject().getNameID().getValue() : null;
    }

    /**
     * The result is always built here with the fixed ROLE_USER authority. This stub has no setter
     * for a response authentication converter, which the library class offers for replacing this
     * step.
     */
    private static Authentication toAuthentication(Saml2AuthenticationToken token, Assertion assertion) {
        if (assertion == null) {
            throw new Saml2AuthenticationException(Saml2Error.malformedResponseData("No assertions found in response."));
        }
        String registrationId = token.getRelyingPartyRegistration().getRegistrationId();
        List<String> sessionIndexes = assertion.getAuthnStatements().stream()
                .map(AuthnStatement::getSessionIndex)
                .filter(Objects::nonNull)
                .toList();
        Map<String, List<Object>> attributes = new LinkedHashMap<>();
        for (AttributeStatement statement : assertion.getAttributeStatements()) {
            for (Attribute attribute : statement.getAttributes()) {
                List<Object> values = attributes.computeIfAbsent(attribute.getName(), name -> new ArrayList<>());
                attribute.getAttributeValues().stream().map(OpenSaml5AuthenticationProvider::attributeValue)
                        .filter(Objects::nonNull)
                        .forEach(values::add);
            }
        }
        Saml2ResponseAssertion accessor = Saml2ResponseAssertion.withResponseValue(token.getSaml2Response())
                .nameId(nameId(assertion))
                .sessionIndexes(sessionIndexes)
                .attributes(attributes)
                .build();
        DefaultSaml2AuthenticatedPrincipal principal = new DefaultSaml2AuthenticatedPrincipal(nameId(assertion),
                accessor);
        principal.setRelyingPartyRegistrationId(registrationId);
        return new Saml2AssertionAuthentication(principal, accessor, AuthorityUtils.createAuthorityList("ROLE_USER"),
                registrationId);
    }

    private static Object attributeValue(XMLObject value) {
        if (value instanceof XSString string) {
            return string.getValue();
        }
        if (value instanceof XSInteger integer) {
            return integer.getValue();
        }
        if (value instanceof XSBoolean bool) {
            return bool.getValue() == null ? null : bool.getValue().getValue();
        }
        if (value instanceof XSDateTime dateTime) {
            return dateTime.getValue();
        }
        if (value instanceof XSURI uri) {
            return uri.getURI();
        }
        if (value instanceof XSAny any) {
            return any.getTextContent();
        }
        return value;
    }

    /**
     * A parsed response with the token it came in.
     */
    public static class ResponseToken {
        private final Response response;
        private final Saml2AuthenticationToken token;

        ResponseToken(Response response, Saml2AuthenticationToken token) {
            this.response = response;
            this.token = token;
        }

        public Response getResponse() {
            return response;
        }

        public Saml2AuthenticationToken getToken() {
            return token;
        }
    }

    /**
     * One assertion of the response with the token it came in.
     */
    public static class AssertionToken {
        private final Assertion assertion;
        private final Saml2AuthenticationToken token;

        AssertionToken(Assertion assertion, Saml2AuthenticationToken token) {
            this.assertion = assertion;
            this.token = token;
        }

        public Assertion getAssertion() {
            return assertion;
        }

        public Saml2AuthenticationToken getToken() {
            return token;
        }
    }

    /**
     * The default response checks: status Success, Destination equal to the assertion consumer service location,
     * Issuer equal to the asserting party's entity id, InResponseTo equal to the id of the saved AuthnRequest, and
     * at least one assertion. Each failed check is a separate error.
     */
    public static final class ResponseValidator implements Converter<ResponseToken, Saml2ResponseValidatorResult> {
        private ResponseValidator() {
        }

        public static ResponseValidator withDefaults() {
            return new ResponseValidator();
        }

        @Override
        public Saml2ResponseValidatorResult convert(ResponseToken responseToken) {
            Response response = responseToken.getResponse();
            Saml2AuthenticationToken token = responseToken.getToken();
            RelyingPartyRegistration registration = token.getRelyingPartyRegistration();
            String id = response.getID();
            Saml2ResponseValidatorResult result = Saml2ResponseValidatorResult.success();
            String status = response.getStatus() == null || response.getStatus().getStatusCode() == null ? null :
                    response.getStatus().getStatusCode().getValue();
            if (status != null && !StatusCode.SUCCESS.equals(status)) {
                result = result.concat(new Saml2Error(Saml2ErrorCodes.INVALID_RESPONSE,
                        "Invalid status [" + status + "] for SAML response [" + id + "]"));
            }
            String destination = response.getDestination();
            String location = registration.getAssertionConsumerServiceLocation();
            if (StringUtils.hasText(destination) && !destination.equals(location)) {
                result = result.concat(new Saml2Error(Saml2ErrorCodes.INVALID_DESTINATION,
                        "Invalid destination [" + destination + "] for SAML response [" + id + "]"));
            }
            String issuer = response.getIssuer() == null ? null : response.getIssuer().getValue();
            String assertingPartyEntityId = registration.getAssertingPartyMetadata().getEntityId();
            if (StringUtils.hasText(issuer) && !issuer.equals(assertingPartyEntityId)) {
                result = result.concat(new Saml2Error(Saml2ErrorCodes.INVALID_ISSUER,
                        "Invalid issuer [" + issuer + "] for SAML response [" + id + "]"));
            }
            String inResponseTo = response.getInResponseTo();
            AbstractSaml2AuthenticationRequest request = token.getAuthenticationRequest();
            if (StringUtils.hasText(inResponseTo) && (request == null || !inResponseTo.equals(request.getId()))) {
                result = result.concat(new Saml2Error(Saml2ErrorCodes.INVALID_IN_RESPONSE_TO,
                        "The InResponseTo attribute [" + inResponseTo + "] does not match the ID of the "
                                + "authentication request [" + (request == null ? null : request.getId()) + "]"));
            }
            if (response.getAssertions().isEmpty()) {
                result = result.concat(Saml2Error.malformedResponseData("No assertions found in response."));
            }
            return result;
        }
    }

    /**
     * Validates one assertion with OpenSAML's SAML 2.0 assertion validator (its signature is checked apart). The
     * validation context starts with the clock skew, the registration's entity id as valid audience, its assertion
     * consumer service location as valid recipient, the asserting party as valid issuer and the id of the saved
     * AuthnRequest as valid InResponseTo; the parameters consumer may change them.
     */
    public static final class AssertionValidator implements Converter<AssertionToken, Saml2ResponseValidatorResult> {
        private static final SAML20AssertionValidator VALIDATOR = new SAML20AssertionValidator(
                List.of(new AudienceRestrictionConditionValidator(), accepting(OneTimeUse.DEFAULT_ELEMENT_NAME),
                        accepting(ProxyRestriction.DEFAULT_ELEMENT_NAME)),
                List.of(new BearerSubjectConfirmationValidator()), List.of(), null, null) {
            @Override
            protected ValidationResult validateSignature(Assertion token, ValidationContext context) {
                return ValidationResult.VALID;
            }
        };

        private final Duration clockSkew;
        private final Consumer<Map<String, Object>> validationContextParameters;

        private AssertionValidator(Duration clockSkew, Consumer<Map<String, Object>> validationContextParameters) {
            this.clockSkew = clockSkew;
            this.validationContextParameters = validationContextParameters;
        }

        public static Builder builder() {
            return new Builder();
        }

        @Override
        public Saml2ResponseValidatorResult convert(AssertionToken assertionToken) {
            Assertion assertion = assertionToken.getAssertion();
            Saml2AuthenticationToken token = assertionToken.getToken();
            RelyingPartyRegistration registration = token.getRelyingPartyRegistration();
            Map<String, Object> parameters = new HashMap<>();
            parameters.put(SAML2AssertionValidationParameters.CLOCK_SKEW, clockSkew);
            parameters.put(SAML2AssertionValidationParameters.COND_VALID_AUDIENCES,
                    new HashSet<>(Collections.singleton(registration.getEntityId())));
            parameters.put(SAML2AssertionValidationParameters.SC_VALID_RECIPIENTS,
                    new HashSet<>(Collections.singleton(registration.getAssertionConsumerServiceLocation())));
            parameters.put(SAML2AssertionValidationParameters.VALID_ISSUERS,
                    new HashSet<>(Collections.singleton(registration.getAssertingPartyMetadata().getEntityId())));
            parameters.put(SAML2AssertionValidationParameters.SIGNATURE_REQUIRED, false);
            parameters.put(SAML2AssertionValidationParameters.SC_CHECK_ADDRESS, false);
            if (token.getAuthenticationRequest() != null) {
                parameters.put(SAML2AssertionValidationParameters.SC_VALID_IN_RESPONSE_TO,
                        token.getAuthenticationRequest().getId());
            }
            validationContextParameters.accept(parameters);
            ValidationContext context = new ValidationContext(parameters);
            String message;
            try {
                if (VALIDATOR.validate(assertion, context) == ValidationResult.VALID) {
                    return Saml2ResponseValidatorResult.success();
                }
                message = context.getValidationFailureMessage();
            } catch (Exception e) {
                message = e.getMessage();
            }
            String responseId = assertion.getParent() instanceof Response response ? response.getID() : null;
            return Saml2ResponseValidatorResult.failure(new Saml2Error(Saml2ErrorCodes.INVALID_ASSERTION,
                    "Invalid assertion [" + assertion.getID() + "] for SAML response [" + responseId + "]: " + message));
        }

        private static ConditionValidator accepting(QName condition) {
            return new ConditionValidator() {
                @Override
                public QName getServicedCondition() {
                    return condition;
                }

                @Override
                public ValidationResult validate(org.opensaml.saml.saml2.core.Condition value, Assertion assertion,
                                                 ValidationContext context) {
                    return ValidationResult.VALID;
                }
            };
        }

        public static final class Builder {
            private Duration clockSkew = Duration.ofMinutes(5);
            private Consumer<Map<String, Object>> validationContextParameters = parameters -> {
            };

            private Builder() {
            }

            public Builder clockSkew(Duration clockSkew) {
                Assert.notNull(clockSkew, "clockSkew cannot be null");
                this.clockSkew = clockSkew;
                return this;
            }

            public Builder validationContextParameters(Consumer<Map<String, Object>> validationContextParameters) {
                Assert.notNull(validationContextParameters, "validationContextParameters cannot be null");
                this.validationContextParameters = validationContextParameters;
                return this;
            }

            public AssertionValidator build() {
                return new AssertionValidator(clockSkew, validationContextParameters);
            }
        }
    }
}
