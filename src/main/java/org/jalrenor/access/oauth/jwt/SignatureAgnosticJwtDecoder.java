/*
 * Turns a compact token into a Spring Jwt by base64url-decoding and JSON-parsing its header and
 * payload segments, leaving the third segment unread. Checks are purely structural: exactly two
 * dots, decodable segments, and JSON that parses into non-empty maps; each failure becomes a
 * BadJwtException. Numeric "iat" and "exp" claims are converted into the Jwt's issuedAt and
 * expiresAt.
 */
package org.jalrenor.access.oauth.jwt;

import com.fasterxml.jackson.core.type.TypeReference;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.common.JsonUtils;
import org.springframework.security.oauth2.jwt.BadJwtException;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtException;

/**
 * A {@link JwtDecoder} that parses JWTs and populates claims and headers from the JWT body
 * without signature validation. Used by the legacy OIDC fallback.
 */
public final class SignatureAgnosticJwtDecoder implements JwtDecoder {

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<>() {
    };

    @Override
    public Jwt decode(String token) throws JwtException {
        // Exactly three segments are required: "a.b.c" passes, while "a.b" or a five-part token is
        // rejected before any decoding.
        if (token == null || StringUtils.countMatches(token, ".") != 2) {
            throw new BadJwtException("Received invalid OAuth2 response body");
        }
        // The -1 limit keeps trailing empty segments, so "a.." splits into three parts and
        // parts[1] exists instead of raising an index error.
        String[] parts = token.split("\\.", -1);

        byte[] headerBytes;
        byte[] payloadBytes;
        try {
            // The URL-safe alphabet is used and padding is optional; characters such as '+' or '/'
            // raise IllegalArgumentException.
            headerBytes = Base64.getUrlDecoder().decode(parts[0]);
            payloadBytes = Base64.getUrlDecoder().decode(parts[1]);
        } catch (IllegalArgumentException ex) {
            throw new BadJwtException("Malformed JWT: cannot base64-decode segment", ex);
        }

        Map<String, Object> headers;
        Map<String, Object> claims;
        try {
            JsonUtils jsonUtils = JsonUtils.getInstance();
            headers = jsonUtils.readValue(new String(headerBytes, StandardCharsets.UTF_8), MAP_TYPE);
            claims = jsonUtils.readValue(new String(payloadBytes, StandardCharsets.UTF_8), MAP_TYPE);
        } catch (Exception ex) {
            throw new BadJwtException("Malformed JWT: cannot parse JSON", ex);
        }

        // A segment of "{}" parses successfully but is still rejected here.
        if (headers.isEmpty()) {
            throw new BadJwtException("Malformed JWT: empty header");
        }
        if (claims.isEmpty()) {
            throw new BadJwtException("Malformed JWT: empty payload");
        }

        // Headers and claims are copied as parsed; issuedAt and expiresAt are applied afterwards
        // from the same claims map.
        return Jwt.withTokenValue(token)
                .headers(h -> h.putAll(headers))
                .claims(c -> c.putAll(claims))
                .issuedAt(extractInstant(claims, "iat"))
                .expiresAt(extractInstant(claims, "exp"))
                .build();
    }

    /**
     * Only numeric values convert, truncated to whole seconds: an "exp" of 90.7 becomes 90 seconds
     * after the epoch, while a string value or a missing claim yields null.
     */
    private static Instant extractInstant(Map<String, Object> claims, String name) {
        Object claimValue = claims.get(name);
        if (claimValue instanceof Number number) {
            return Instant.ofEpochSecond(number.longValue());
        }
        return null;
    }
}
