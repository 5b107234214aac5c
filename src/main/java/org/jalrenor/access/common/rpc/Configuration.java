package org.jalrenor.access.common.rpc;

/**
 * Keys an access client sends with its calls, each under its request header name.
 */
public enum Configuration {
    JF_ACCESS_CLIENT_VERSION_KEY("X-JFrog-Access-Client-Version"),
    USER_AGENT_KEY("User-Agent");

    private final String headerName;

    Configuration(String headerName) {
        this.headerName = headerName;
    }

    public String getHeaderName() {
        return headerName;
    }
}
