/*
 * Times every request and records it through RequestLogService. beforeRequest stores a started
 * entry in a thread-local. The chain then runs against a response wrapper that buffers the body.
 * Then, in a finally block, the body is copied out and afterRequest stops the entry, fills in the
 * request and response details, hands it to the service and removes it from the thread-local. The
 * finally block records requests whose chain throws as well.
 */
package org.jalrenor.access.filter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.jalrenor.access.server.service.audit.request.RequestLogEntry;
import org.jalrenor.access.server.service.audit.request.RequestLogService;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingResponseWrapper;

/**
 * A filter which logs every request
 */
@Priority(RequestLoggingFilter.PRIORITY)
@Component
public class RequestLoggingFilter extends OncePerRequestFilter {
    /**
     * It runs after LoggerConfigAssignerFilter and before CrowdAuthenticationFilter.
     */
    static final int PRIORITY = Integer.MIN_VALUE + 15;

    private static final Logger log = LoggerFactory.getLogger(RequestLoggingFilter.class);
    /**
     * A thread-local works here because one thread carries a request through the filter;
     * afterRequest removes the entry so a pooled thread does not carry it into the next request.
     */
    private static final ThreadLocal<RequestLogEntry> logEntryHolder = new ThreadLocal<>();

    private final RequestLogService requestLogService;
    private final HttpService httpService;

    @Autowired
    public RequestLoggingFilter(RequestLogService requestLogService, HttpService httpService) {
        this.requestLogService = requestLogService;
        this.httpService = httpService;
    }

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull FilterChain filterChain)
            throws ServletException, IOException {
        beforeRequest(request);
        // Buffering the body lets its length be known once the chain completes.
        ContentCachingResponseWrapper responseWrapper = new ContentCachingResponseWrapper(response);
        try {
            filterChain.doFilter(request, responseWrapper);
        } finally {
            // The body is copied before afterRequest, so the real response already holds the body
            // and the length that getContentLength reads from it.
            responseWrapper.copyBodyToResponse();
            afterRequest(request, response);
        }
    }

    private void beforeRequest(HttpServletRequest request) {
        if (log.isTraceEnabled()) {
            log.trace("Handling request: {} {} from {}", request.getMethod(), request.getRequestURI(), httpService.getRemoteAddress(request));
        }
        // Save start time
        RequestLogEntry logEntry = new RequestLogEntry().start();
        logEntryHolder.set(logEntry);
        log.debug("Holding request log entry: {}", logEntry);
    }

    private void afterRequest(HttpServletRequest request, HttpServletResponse response) {
        if (log.isTraceEnabled()) {
            log.trace("Handling response: {} {} from {} -> {}", request.getMethod(), request.getRequestURI(),
                    httpService.getRemoteAddress(request), response.getStatus());
        }
        // Stop logging - validate a previous logEntry was present
        RequestLogEntry logEntry = stopAndGetLogEntry(request, response);
        populateLogEntry(request, response, logEntry);
        requestLogService.logHttpRequest(logEntry);
        // Clear logEntry
        logEntryHolder.remove();
    }

    @Nonnull
    private RequestLogEntry stopAndGetLogEntry(HttpServletRequest request, HttpServletResponse response) {
        RequestLogEntry logEntry = logEntryHolder.get();
        if (logEntry != null) {
            logEntry.stop();
        } else {
            log.warn("Request log entry was not initialized, duration is missing. Request: {} {} from {} -> {}",
                    request.getMethod(), request.getRequestURI(), httpService.getRemoteAddress(request), response.getStatus());
            // This fallback entry was never started, so it is recorded without a duration.
            logEntry = new RequestLogEntry();
        }
        return logEntry;
    }

    private void populateLogEntry(HttpServletRequest request, HttpServletResponse response, RequestLogEntry logEntry) {
        logEntry.method(request.getMethod())
                .path(request.getRequestURI())
                .query(request.getQueryString())
                .requestUri(request.getRequestURL().toString())
                .scheme(request.getScheme())
                .remoteAddress(httpService.getRemoteAddress(request))
                .requestContentLength(request.getContentLengthLong())
                .responseContentLength(getContentLength(response))
                .protocol(request.getProtocol())
                .userAgent(request.getHeader(HttpHeaders.USER_AGENT))
                .username((String) request.getAttribute(AuthenticationService.REQUEST_PROP_USERNAME))
                .status(response.getStatus());
    }

    /**
     * Returns null when the response sets no Content-Length header, so the entry holds no response
     * length rather than zero.
     */
    private Long getContentLength(HttpServletResponse response) {
        String header = response.getHeader(HttpHeaders.CONTENT_LENGTH);
        if (header != null) {
            return Long.valueOf(header);
        }
        return null;
    }
}
