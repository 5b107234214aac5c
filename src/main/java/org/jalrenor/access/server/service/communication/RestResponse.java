package org.jalrenor.access.server.service.communication;

/**
 * The answer of a call made by {@link ProxiedRestCommunicationHandler}: status code and body text.
 */
public class RestResponse {
    private final int statusCode;
    private final String body;

    public RestResponse(int statusCode, String body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getBody() {
        return body;
    }
}
