/*
 * Wraps an OpenSaml5AuthenticationProvider and swaps in two validators of its own. The response
 * validator keeps the delegate's default errors except the Destination one. The assertion
 * validator forwards to a replaceable converter. By default that converter is built by
 * createCompatibleAssertionValidator around one shared OpenSAML validator whose signature and
 * recipient checks always pass. Each authenticate call reads the general SAML setting first, so
 * turning SAML off takes effect without rebuilding the provider.
 */
package org.jalrenor.access.saml.legacy;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.service.auth.saml.SamlService;
import org.opensaml.saml.common.assertion.ValidationContext;
import org.opensaml.saml.common.assertion.ValidationResult;
import org.opensaml.saml.saml2.assertion.SAML20AssertionValidator;
import org.opensaml.saml.saml2.assertion.SAML2AssertionValidationParameters;
import org.opensaml.saml.saml2.assertion.impl.AudienceRestrictionConditionValidator;
import org.opensaml.saml.saml2.assertion.impl.BearerSubjectConfirmationValidator;
import org.opensaml.saml.saml2.core.Assertion;
import org.opensaml.saml.saml2.core.SubjectConfirmation;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.saml2.core.Saml2Error;
import org.springframework.security.saml2.core.Saml2ErrorCodes;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.springframework.security.saml2.provider.service.authentication.OpenSaml5AuthenticationProvider;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationException;
import org.springframework.security.saml2.provider.service.authentication.Saml2AuthenticationToken;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.util.Assert;

/**
 * The fallback SAML provider for identity providers still set up with an older sign-in URL: it
 * parses, verifies and decrypts like the OpenSAML provider and checks status, issuer and
 * InResponseTo, but not the response Destination nor the recipients of the subject confirmation;
 * assertions go through its assertion validator (time, audiences, issuer). SAML must be enabled.
 * On success it answers the same Saml2AssertionAuthentication, session indexes included.
 */
@Slf4j
public class SamlLegacyProvider implements AuthenticationProvider {
    /**
     * Tolerance applied to the assertion's time bounds and the bearer confirmation times; an
     * assertion with NotOnOrAfter 12:00:00 still passes a check made at 12:04:59.
     */
    private static final Duration CLOCK_SKEW = Duration.ofMinutes(5);
    /**
     * Built once and used by every converter that createCompatibleAssertionValidator returns.
     * Audience restriction is its only condition check and bearer its only subject confirmation
     * type, with no statement validators. The two nulls supply no signature checking components.
     */
    private static final SAML20AssertionValidator COMPATIBLE_VALIDATOR = new SAML20AssertionValidator(
            List.of(new AudienceRestrictionConditionValidator()),
            List.of(new BearerSubjectConfirmationValidator() {
                @Override
                protected ValidationResult validateRecipient(SubjectConfirmation confirmation, Assertion assertion,
                                                             ValidationContext context, boolean required) {
                    // Every recipient passes, while the other bearer checks (confirmation times,
                    // InResponseTo, and address only when SC_CHECK_ADDRESS allows it) still run.
                    return ValidationResult.VALID;
                }
            }),
            List.of(), null, null) {
        @Override
        protected ValidationResult validateSignature(Assertion token, ValidationContext context) {
            // verified by the provider before validation
            return ValidationResult.VALID;
        }
    };

    private final SamlService samlService;
    /**
     * Does the parsing, decryption, signature verification and building of the result; this class
     * adds only the enable check and its own validators.
     */
    private final OpenSaml5AuthenticationProvider delegate = new OpenSaml5AuthenticationProvider();
    /**
     * Not final, so setAssertionValidator can replace it. The default consumer leaves the
     * parameters unchanged.
     */
    private Converter<AssertionToken, Saml2ResponseValidatorResult> assertionValidator =
            createCompatibleAssertionValidator(parameters -> {
            });

    public SamlLegacyProvider(SamlService samlService) {
        this.samlService = samlService;
        // The delegate runs this static method in place of its default response checks.
        delegate.setResponseValidator(SamlLegacyProvider::validateResponse);
        // The lambda reads the field on every call, so a validator set after construction is still
        // used; it hands over the same assertion and authentication token in this class's own
        // wrapper.
        delegate.setAssertionValidator(token ->
                assertionValidator.convert(new AssertionToken(token.getAssertion(), token.getToken())));
    }

    /**
     * Rejecting null keeps the delegate's assertion lambda from calling a null converter.
     */
    public void setAssertionValidator(Converter<AssertionToken, Saml2ResponseValidatorResult> assertionValidator) {
        Assert.notNull(assertionValidator, "assertionValidator cannot be null");
        this.assertionValidator = assertionValidator;
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // With SAML off, the request fails as if no registration existed, before the delegate
        // parses anything.
        if (!samlService.getGeneralSettings().isEnable()) {
            throw new Saml2AuthenticationException(
                    Saml2Error.relyingPartyRegistrationNotFound("saml general setting is disabled"));
        }
        log.debug("Trying the legacy SAML validation");
        return delegate.authenticate(authentication);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Accepts exactly the token types the delegate accepts.
        return delegate.supports(authentication);
    }

    /**
     * The default response checks without the Destination check.
     */
    private static Saml2ResponseValidatorResult validateResponse(OpenSaml5AuthenticationProvider.ResponseToken token) {
        // Drops only INVALID_DESTINATION errors from the default results. For example, errors
        // [invalid destination, invalid issuer] become a failure with [invalid issuer], while
        // [invalid destination] alone becomes success.
        List<Saml2Error> errors = OpenSaml5AuthenticationProvider.ResponseValidator.withDefaults().convert(token)
                .getErrors().stream()
                .filter(error -> !Saml2ErrorCodes.INVALID_DESTINATION.equals(error.getErrorCode()))
                .toList();
        return errors.isEmpty() ? Saml2ResponseValidatorResult.success() : Saml2ResponseValidatorResult.failure(errors);
    }

    /**
     * Validates an assertion's time bounds (5 minutes clock skew), audiences, issuer, bearer
     * subject confirmation time and InResponseTo, but not its recipients. The parameters start
     * with the registration's entity id as the valid audience; the consumer may change them.
     */
    public static Converter<AssertionToken, Saml2ResponseValidatorResult> createCompatibleAssertionValidator(
            Consumer<Map<String, Object>> validationContextParameters) {
        // Each call builds a new parameter map and context, so nothing from one assertion carries
        // over to the next.
        return assertionToken -> {
            Assertion assertion = assertionToken.getAssertion();
            Saml2AuthenticationToken token = assertionToken.getToken();
            RelyingPartyRegistration registration = token.getRelyingPartyRegistration();
            Map<String, Object> parameters = new HashMap<>();
            parameters.put(SAML2AssertionValidationParameters.CLOCK_SKEW, CLOCK_SKEW);
            // Being a HashSet, the audience set can be added to in place by the consumer; the same
            // holds for the issuer set.
            parameters.put(SAML2AssertionValidationParameters.COND_VALID_AUDIENCES,
                    new HashSet<>(Collections.singleton(registration.getEntityId())));
            // Only the asserting party's entity id, as held in the registration, is accepted as
            // issuer.
            parameters.put(SAML2AssertionValidationParameters.VALID_ISSUERS,
                    new HashSet<>(Collections.singleton(registration.getAssertingPartyMetadata().getEntityId())));
            // A signature is not demanded at this stage; the delegate handles signature
            // verification.
            parameters.put(SAML2AssertionValidationParameters.SIGNATURE_REQUIRED, false);
            // The bearer confirmation's Address is not compared with the client's address.
            parameters.put(SAML2AssertionValidationParameters.SC_CHECK_ADDRESS, false);
            // When the token carries no authentication request, no expected InResponseTo value is
            // set.
            if (token.getAuthenticationRequest() != null) {
                parameters.put(SAML2AssertionValidationParameters.SC_VALID_IN_RESPONSE_TO,
                        token.getAuthenticationRequest().getId());
            }
            // Runs after the defaults, so the consumer's puts override them; for example, putting
            // a one-minute CLOCK_SKEW replaces the five minutes.
            validationContextParameters.accept(parameters);
            ValidationContext context = new ValidationContext(parameters);
            String message;
            try {
                // Any result other than VALID, INDETERMINATE included, becomes a failure.
                if (COMPATIBLE_VALIDATOR.validate(assertion, context) == ValidationResult.VALID) {
                    return Saml2ResponseValidatorResult.success();
                }
                // The message that the failing OpenSAML validator recorded in the context.
                message = context.getValidationFailureMessage();
            } catch (Exception e) {
                // A thrown exception becomes the same INVALID_ASSERTION failure carrying the
                // exception message, instead of escaping from the delegate.
                message = e.getMessage();
            }
            return Saml2ResponseValidatorResult.failure(new Saml2Error(Saml2ErrorCodes.INVALID_ASSERTION,
                    "Invalid assertion [" + assertion.getID() + "]: " + message));
        };
    }

    /**
     * One assertion of a response with the token it came in.
     */
    public static class AssertionToken {
        private final Assertion assertion;
        private final Saml2AuthenticationToken token;

        public AssertionToken(Assertion assertion, Saml2AuthenticationToken token) {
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
}
