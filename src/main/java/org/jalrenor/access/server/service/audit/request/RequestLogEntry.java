/*
 * A mutable record of one HTTP request for the request log, filled through chained setters that
 * each return the same entry, with getters and toString generated by Lombok. start() stores a
 * nanoTime mark and stop() turns the elapsed time into whole milliseconds, so start must run
 * before stop for the duration to mean anything.
 */
package org.jalrenor.access.server.service.audit.request;

import lombok.Getter;
import lombok.ToString;

/**
 * One handled HTTP request, as the request log records it. start() and stop() time it.
 */
@Getter
@ToString
public class RequestLogEntry {
    private long startNanos;
    /**
     * Null until stop() runs; the request log then prints an empty field.
     */
    private Long durationMillis;
    private String method;
    private String path;
    private String query;
    private String requestUri;
    private String scheme;
    private String remoteAddress;
    private String protocol;
    private String userAgent;
    private String username;
    private long requestContentLength;
    /**
     * Boxed so that an unknown response size stays null; the request log writes -1 for it.
     */
    private Long responseContentLength;
    /**
     * Stays 0 until status() is called.
     */
    private int status;

    public RequestLogEntry start() {
        startNanos = System.nanoTime();
        return this;
    }

    public void stop() {
        // Integer division truncates: 2,999,999 ns elapsed gives 2 ms. Subtracting nanoTime values
        // stays correct even if the counter wraps.
        durationMillis = (System.nanoTime() - startNanos) / 1_000_000;
    }

    public RequestLogEntry method(String method) {
        this.method = method;
        return this;
    }

    public RequestLogEntry path(String path) {
        this.path = path;
        return this;
    }

    public RequestLogEntry query(String query) {
        this.query = query;
        return this;
    }

    public RequestLogEntry requestUri(String requestUri) {
        this.requestUri = requestUri;
        return this;
    }

    public RequestLogEntry scheme(String scheme) {
        this.scheme = scheme;
        return this;
    }

    public RequestLogEntry remoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
        return this;
    }

    public RequestLogEntry protocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public RequestLogEntry userAgent(String userAgent) {
        this.userAgent = userAgent;
        return this;
    }

    public RequestLogEntry username(String username) {
        this.username = username;
        return this;
    }

    public RequestLogEntry requestContentLength(long requestContentLength) {
        this.requestContentLength = requestContentLength;
        return this;
    }

    public RequestLogEntry responseContentLength(Long responseContentLength) {
        this.responseContentLength = responseContentLength;
        return this;
    }

    public RequestLogEntry status(int status) {
        this.status = status;
        return this;
    }
}
