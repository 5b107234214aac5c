/*
 * Gives each servlet request a trace id in one of two ways. When the uber-trace-id header is
 * non-blank, its value goes into the logging MDC under the same key for the length of the chain
 * and is removed in a finally block. Otherwise all request headers are gathered into a map and
 * passed with the path info to TraceIdPropagator, along with a callback that continues the chain.
 * In that branch the rest of the chain runs only from inside the propagator's call.
 */
package org.jalrenor.access.filter;

import com.google.common.collect.Iterators;

import io.opentracing.Tracer;

import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.utils.TraceIdPropagator;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Makes sure a trace id exists for each request. An incoming uber-trace-id is only copied into the
 * MDC while the request runs. Without one, TraceIdPropagator sets up the trace and runs the chain itself.
 */
@SuppressWarnings("UnstableApiUsage")
@Priority(Integer.MIN_VALUE + 5)
@Component
public class TracingFilter extends OncePerRequestFilter {

    static final int PRIORITY = Integer.MIN_VALUE + 5;

    private Tracer tracer;
    private final TraceIdPropagator traceIdPropagator;

    @Autowired
    public TracingFilter(Tracer tracer, TraceIdPropagator traceIdPropagator) {
        this.tracer = tracer;
        this.traceIdPropagator = traceIdPropagator;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        String tracerIdHeader = request.getHeader("uber-trace-id");
        if (StringUtils.isNotBlank(tracerIdHeader)) {
            // Log lines written while the chain runs on this thread carry the incoming trace id.
            MDC.put("uber-trace-id", tracerIdHeader);
            try {
                filterChain.doFilter(request, response);
            } finally {
                // Removing the key in finally keeps this request's trace id out of later log lines
                // on the same thread, even when the chain throws.
                MDC.remove("uber-trace-id");
            }
        } else {
            Map<String, String> headers = getHeadersMap(request);
            String pathInfo = request.getPathInfo();
            // The callback ignores the trace id it receives and only continues the chain; if the
            // propagator never calls it, the request goes no further.
            traceIdPropagator.setupTraceId(tracer, headers, pathInfo, traceId -> filterChain.doFilter(request, response));
        }
    }

    private static Map<String, String> getHeadersMap(HttpServletRequest request) {
        // Guava turns the header-name Enumeration into an Iterator, and the Iterable lambda
        // supplies a spliterator for a sequential stream. Each name maps to request.getHeader,
        // which returns only the first value, so two Accept headers keep just the first.
        return StreamSupport.stream(((Iterable<String>) () -> Iterators.forEnumeration(request.getHeaderNames())).spliterator(), false)
                // Collectors.toMap can't handle null values
                .collect(Collectors.toMap(k -> k, request::getHeader));
    }
}
