/*
 * Builds, for each client registration, an ID token validator that joins the defaults of
 * JwtValidators with a check of issuer, audience, authorized party and timestamps. validate first
 * requires the iss, sub, aud, iat and exp claims and fails at once if any is missing. Otherwise it
 * gathers every bad claim into one map and turns it into a single invalid_id_token error.
 */
package org.jalrenor.access.oauth.validators;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.OAuth2TokenValidator;
import org.springframework.security.oauth2.core.OAuth2TokenValidatorResult;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimNames;
import org.springframework.security.oauth2.jwt.JwtValidators;

/**
 * ID token validators per client registration: the OpenID Connect checks of Spring's own
 * validator, with the issuer compared as text, since it is kept as text (see OidcIdTokenClaimUtils).
 */
public class OidcIdTokenValidatorFactory implements Function<ClientRegistration, OAuth2TokenValidator<Jwt>> {
    /**
     * Both timestamp checks allow this much clock difference.
     */
    private static final Duration CLOCK_SKEW = Duration.ofSeconds(60);
    private static final String ID_TOKEN_VALIDATION_URI =
            "https://openid.net/specs/openid-connect-core-1_0.html#IDTokenValidation";

    @Override
    public OAuth2TokenValidator<Jwt> apply(ClientRegistration clientRegistration) {
        return JwtValidators.createDefaultWithValidators(idToken -> validate(clientRegistration, idToken));
    }

    private static OAuth2TokenValidatorResult validate(ClientRegistration registration, Jwt idToken) {
        Map<String, Object> invalidClaims = new HashMap<>();
        String issuer = idToken.getClaimAsString(JwtClaimNames.ISS);
        List<String> audience = idToken.getAudience();
        // Each missing claim is recorded with a null value, so the error names all of them
        // together.
        for (String claim : List.of(JwtClaimNames.ISS, JwtClaimNames.SUB, JwtClaimNames.AUD, JwtClaimNames.IAT, JwtClaimNames.EXP)) {
            if (idToken.getClaims().get(claim) == null) {
                invalidClaims.put(claim, null);
            }
        }
        if (!invalidClaims.isEmpty()) {
            return failure(invalidClaims);
        }
        String expectedIssuer = registration.getProviderDetails().getIssuerUri();
        // The issuer is checked only when the registration has an issuer URI, and then as exact
        // text, so a differing scheme or trailing slash fails.
        if (expectedIssuer != null && !Objects.equals(expectedIssuer, issuer)) {
            invalidClaims.put(JwtClaimNames.ISS, issuer);
        }
        if (audience == null || !audience.contains(registration.getClientId())) {
            invalidClaims.put(JwtClaimNames.AUD, audience);
        }
        String authorizedParty = idToken.getClaimAsString("azp");
        // The azp claim is required when the token has more than one audience; whenever it is
        // present, it must equal the client id.
        if ((audience != null && audience.size() > 1 && authorizedParty == null)
                || (authorizedParty != null && !authorizedParty.equals(registration.getClientId()))) {
            invalidClaims.put("azp", authorizedParty);
        }
        Instant now = Instant.now();
        // Example: with exp at 12:00:00, a check at 12:00:59 passes because 11:59:59 is not after
        // exp, while one at 12:01:01 fails.
        if (idToken.getExpiresAt() == null || now.minus(CLOCK_SKEW).isAfter(idToken.getExpiresAt())) {
            invalidClaims.put(JwtClaimNames.EXP, idToken.getExpiresAt());
        }
        // An iat more than 60 seconds in the future fails; a past iat of any age passes.
        if (idToken.getIssuedAt() == null || now.plus(CLOCK_SKEW).isBefore(idToken.getIssuedAt())) {
            invalidClaims.put(JwtClaimNames.IAT, idToken.getIssuedAt());
        }
        return invalidClaims.isEmpty() ? OAuth2TokenValidatorResult.success() : failure(invalidClaims);
    }

    private static OAuth2TokenValidatorResult failure(Map<String, Object> invalidClaims) {
        return OAuth2TokenValidatorResult.failure(new OAuth2Error("invalid_id_token",
                "The ID Token contains invalid claims: " + invalidClaims, ID_TOKEN_VALIDATION_URI));
    }
}
