package org.jalrenor.access.common;

import org.springframework.stereotype.Component;

/**
 * The version of the client calling in the request being handled on this thread, as
 * VersionRequestCapture took it from the request headers (null when the client sent none).
 */
@Component
public class AccessClientVersionProvider {
    private static final ThreadLocal<String> CLIENT_VERSION = new ThreadLocal<>();

    public void setAccessClientVersionFromHeader(String version) {
        CLIENT_VERSION.set(version);
    }

    public String getAccessClientVersion() {
        return CLIENT_VERSION.get();
    }
}
