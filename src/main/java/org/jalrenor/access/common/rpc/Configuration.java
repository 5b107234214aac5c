package org.jalrenor.access.common.rpc;

/**
 * Keys an access client sends with its calls. The server reads each constant's name as a request
 * header name.
 */
public enum Configuration {
    JF_ACCESS_CLIENT_VERSION_KEY,
    USER_AGENT_KEY
}
