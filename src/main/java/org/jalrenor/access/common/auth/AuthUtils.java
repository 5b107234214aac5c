package org.jalrenor.access.common.auth;

import jakarta.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

/**
 * Authentication helpers.
 */
public final class AuthUtils {
    public static final String REMOTE_USER = "REMOTE_USER";

    private AuthUtils() {
    }

    /**
     * The user name an HTTP-SSO proxy put in the request variable: a request attribute (as set by
     * an AJP proxy), else a header of that name, else for {@code REMOTE_USER} the request's remote
     * user. Null when there is none.
     */
    public static String extractHttpSsoUsername(HttpServletRequest request, String requestVariable) {
        if (StringUtils.isBlank(requestVariable)) {
            return null;
        }
        Object attribute = request.getAttribute(requestVariable);
        String username = attribute != null ? attribute.toString() : request.getHeader(requestVariable);
        if (StringUtils.isBlank(username) && REMOTE_USER.equalsIgnoreCase(requestVariable)) {
            username = request.getRemoteUser();
        }
        return StringUtils.trimToNull(username);
    }
}
