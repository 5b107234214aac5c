/*
 * Stand-in for the Crowd client library's CookieConfiguration: how the Crowd server wants its SSO
 * cookie set.
 */
package com.atlassian.crowd.model.authentication;

public class CookieConfiguration {
    private final String domain;
    private final boolean secure;
    private final String name;

    public CookieConfiguration(String domain, boolean secure, String name) {
        this.domain = domain;
        this.secure = secure;
        this.name = name;
    }

    public String getDomain() {
        return domain;
    }

    public boolean isSecure() {
        return secure;
    }

    public String getName() {
        return name;
    }
}
