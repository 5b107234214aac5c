/*
 * Stand-in for the Crowd client library's ClientProperties: where the Crowd server is and how this
 * application signs in to it.
 */
package com.atlassian.crowd.service.client;

public class ClientProperties {
    private final String baseUrl;
    private final String applicationName;
    private final String applicationPassword;
    private final String cookieTokenKey;
    private final String httpProxyHost;
    private final int httpProxyPort;

    public ClientProperties(String baseUrl, String applicationName, String applicationPassword,
            String cookieTokenKey, String httpProxyHost, int httpProxyPort) {
        this.baseUrl = baseUrl;
        this.applicationName = applicationName;
        this.applicationPassword = applicationPassword;
        this.cookieTokenKey = cookieTokenKey;
        this.httpProxyHost = httpProxyHost;
        this.httpProxyPort = httpProxyPort;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getApplicationPassword() {
        return applicationPassword;
    }

    /**
     * The session attribute under which the SSO token is kept.
     */
    public String getCookieTokenKey() {
        return cookieTokenKey;
    }

    public String getHttpProxyHost() {
        return httpProxyHost;
    }

    public int getHttpProxyPort() {
        return httpProxyPort;
    }
}
