package org.jalrenor.access.server.utils;

import jakarta.servlet.http.HttpServletRequest;

import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * Tells login requests apart: the login endpoint and the Crowd SSO endpoints.
 */
public final class AuthenticationRestUtils {
    public static final String LOGIN_PATH = "/api/v2/authentication/login";
    public static final String CROWD_SSO_PATH = "/api/v2/crowd/sso/*";
    private static final String LOGIN_TIMESTAMP_ATTRIBUTE = AuthenticationRestUtils.class.getName() + ".loginTimestamp";
    private static final RequestMatcher LOGIN_MATCHER = new OrRequestMatcher(
            PathPatternRequestMatcher.withDefaults().matcher(CROWD_SSO_PATH),
            PathPatternRequestMatcher.withDefaults().matcher(LOGIN_PATH));

    private AuthenticationRestUtils() {
    }

    public static boolean isLoginAttempt(HttpServletRequest request) {
        return LOGIN_MATCHER.matches(request);
    }

    /**
     * The time of the request's login, in epoch milliseconds: taken on the first call and the same
     * for every later call of the request.
     */
    public static long getLoginTimestamp(HttpServletRequest request) {
        Object timestamp = request.getAttribute(LOGIN_TIMESTAMP_ATTRIBUTE);
        if (timestamp instanceof Long value) {
            return value;
        }
        long now = System.currentTimeMillis();
        request.setAttribute(LOGIN_TIMESTAMP_ATTRIBUTE, now);
        return now;
    }
}
