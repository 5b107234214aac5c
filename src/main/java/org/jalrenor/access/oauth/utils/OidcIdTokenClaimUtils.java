package org.jalrenor.access.oauth.utils;

/**
 * Claim converters for ID tokens. Spring's default turns {@code iss} into a URL, which fails for
 * issuers given without a scheme (Google's {@code accounts.google.com}); these keep the claims as
 * text.
 */
public final class OidcIdTokenClaimUtils {

    private OidcIdTokenClaimUtils() {
    }

    public static String convertIssuer(Object issuer) {
        return issuer == null ? null : issuer.toString();
    }

    /**
     * The hosted domain ({@code hd}) of the signed-in account.
     */
    public static String convertHostDomain(Object hostDomain) {
        return hostDomain == null ? null : hostDomain.toString();
    }
}
