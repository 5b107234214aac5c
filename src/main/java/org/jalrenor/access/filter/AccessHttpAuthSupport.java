package org.jalrenor.access.filter;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.server.service.http.HttpService;

/**
 * Shared HTTP header extractors used by Access auth filters to build
 * authentication context from an incoming request.
 */
public final class AccessHttpAuthSupport {

    private AccessHttpAuthSupport() {
        // Utility class
    }

    /**
     * Returns the {@code Authorization} header value, or {@code null} when absent.
     */
    public static String getAuthorizationHeader(HttpServletRequest request) {
        return request.getHeader("Authorization");
    }

    /** Returns the originated username header value. */
    public static String getOriginatedUsername(HttpServletRequest request) {
        return request.getHeader("X-Origin-Username");
    }

    /**
     * Returns the originating user address.
     * <p>
     * The origin-address header takes precedence over {@code X-Forwarded-For}. When neither
     * header is set, the servlet remote address is used.
     */
    public static String getUserAddress(HttpServletRequest request, HttpService httpService) {
        String userAddress = request.getHeader("X-Origin-User-Address");
        if (Strings.isNotBlank(userAddress)) {
            return userAddress;
        }
        userAddress = request.getHeader("X-Forwarded-For");
        if (Strings.isNotBlank(userAddress)) {
            return userAddress;
        }
        return httpService.getRemoteAddress(request);
    }

    /** Returns {@code true} when the request targets a GraphQL endpoint. */
    public static boolean isGraphQlRequest(HttpServletRequest request) {
        String uri = request.getRequestURI();
        return StringUtils.isNotBlank(uri) && uri.contains("/graphql/");
    }
}
