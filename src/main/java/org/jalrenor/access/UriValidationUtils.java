package org.jalrenor.access;

import org.springframework.util.StringUtils;
import org.springframework.web.util.UriComponents;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Enhancement for Spring's UriComponentsBuilder.fromUriString().
 * Validates that the URL has http/https scheme and requires a valid host.
 */
public final class UriValidationUtils {
    /**
     * Static helpers only, so instantiation is blocked.
     */
    private UriValidationUtils() {}

    /**
     * Parses the string, strips query/fragment, and validates HTTP/HTTPS scheme and host presence.
     *
     * @param url The base URL string (e.g. "https://host.example/path?a=b").
     * @return A cleaned UriComponents instance (e.g. "https://host.example/path").
     * @throws IllegalArgumentException if the scheme is not HTTP/HTTPS or if the host is missing.
     */
    public static UriComponents fromHttpUrl(String url) {
        // Strip query and fragment, then build (which parses the string)
        UriComponents components = UriComponentsBuilder.fromUriString(url)
                .replaceQuery(null)
                .fragment(null)
                .build();

        // A relative URL such as "/path" has no scheme. The check then fails with "got: null". The
        // comparison ignores case, so "HTTPS" is accepted.
        String scheme = components.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IllegalArgumentException("Invalid Base URL scheme: Only HTTP/HTTPS allowed, got: " + scheme);
        }

        // Reject a null or empty host
        if (!StringUtils.hasText(components.getHost())) {
            throw new IllegalArgumentException("Invalid Base URL: Missing host in '" + url + "'");
        }

        return components;
    }
}
