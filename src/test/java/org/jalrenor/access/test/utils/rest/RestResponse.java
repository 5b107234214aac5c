/*
 * Holds the result of one HTTP call as RestClient hands it to a test. The status is fixed when the
 * object is created. The headers, media type and raw body are filled in afterwards through
 * package-private setters that return this, so they can be chained. Tests read the result only
 * through the public getters.
 */
package org.jalrenor.access.test.utils.rest;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import jakarta.ws.rs.core.AbstractMultivaluedMap;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.MultivaluedMap;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("unused")
public class RestResponse {
    private final int status;
    private MultivaluedMap<String, String> headers;
    private MediaType mediaType;
    private byte[] body;

    private RestResponse(int status) {
        this.status = status;
    }

    RestResponse body(byte[] body) {
        this.body = body;
        return this;
    }

    /**
     * Starts the chain of setters. Headers, media type and body stay null until their setters run.
     */
    static RestResponse status(int status) {
        return new RestResponse(status);
    }

    public int status() {
        return status;
    }

    /**
     * Returns the stored array itself, not a copy, so a caller that changes it also changes what
     * later reads see.
     */
    public byte[] body() {
        return body;
    }

    public String bodyAsString() {
        // Always decodes as UTF-8, whatever charset the media type declares.
        return IOUtils.toString(body, "utf-8");
    }

    RestResponse headers(MultivaluedMap<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * Requires headers(...) to have been called first, because Collections.unmodifiableMap throws
     * NullPointerException on null.
     */
    public MultivaluedMap<String, String> headers() {
        // A read-only view of the same map. Writes through it throw UnsupportedOperationException.
        return new AbstractMultivaluedMap<String, String>(Collections.unmodifiableMap(headers)) {
        };
    }

    public String headerValue(String name) {
        // Null when the header is absent.
        return headers.getFirst(name);
    }

    public List<String> headerValues(String name) {
        // Null, not an empty list, when the header is absent.
        return headers.get(name);
    }

    RestResponse mediaType(MediaType mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public MediaType mediaType() {
        return mediaType;
    }

    @Override
    public String toString() {
        // A missing media type prints as <NOT-SET> and a missing body as <EMPTY>, so bodyAsString
        // runs only when a body is present.
        return "Status: " + status +
                "\nHeaders:\n" + headers +
                "\n  Media type: " + Optional.ofNullable(mediaType).map(String::valueOf).orElse("<NOT-SET>") +
                "\nBody:\n" + Optional.ofNullable(body).map(b -> this.bodyAsString()).orElse("<EMPTY>");
    }
}
