package org.jalrenor.access.server.utils;

import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.service.client.ClientProperties;

import jakarta.servlet.http.Cookie;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.service.auth.crowd.CrowdProxySetting;

/**
 * Crowd client settings and SSO cookies.
 */
public final class CrowdUtils {
    /**
     * The session attribute of the SSO token.
     */
    public static final String COOKIE_TOKEN_KEY = "session.tokenkey";
    /**
     * The session attribute of the time the SSO token was last validated.
     */
    public static final String SESSION_LAST_VALIDATION_KEY = "session.lastvalidation";

    private CrowdUtils() {
    }

    public static ClientProperties buildClientProps(CrowdSetting setting, CrowdProxySetting proxy) {
        return new ClientProperties(setting.getServerUrl(), setting.getApplicationName(), setting.getPassword(),
                COOKIE_TOKEN_KEY,
                proxy == null ? null : proxy.host(), proxy == null ? 0 : proxy.port());
    }

    /**
     * The SSO cookie holding the token, as the configuration says; null without a cookie name.
     */
    public static Cookie buildCookie(CookieConfiguration configuration, String token) {
        if (configuration == null || StringUtils.isBlank(configuration.getName())) {
            return null;
        }
        Cookie cookie = new Cookie(configuration.getName(), token);
        if (StringUtils.isNotBlank(configuration.getDomain())) {
            cookie.setDomain(configuration.getDomain());
        }
        cookie.setSecure(configuration.isSecure());
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        return cookie;
    }
}
