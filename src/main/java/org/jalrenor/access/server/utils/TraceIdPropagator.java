package org.jalrenor.access.server.utils;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;

import jakarta.servlet.ServletException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;
import org.springframework.stereotype.Component;

/**
 * Starts a span for a request that came without a trace id and runs the request inside it. The
 * span's trace id, in the form of the {@code uber-trace-id} header, is in the MDC under that name
 * while the request runs.
 */
@Component
public class TraceIdPropagator {
    public static final String TRACE_ID_KEY = "uber-trace-id";

    public void setupTraceId(Tracer tracer, Map<String, String> headers, String pathInfo, TracedCall call)
            throws IOException, ServletException {
        SpanContext parent = tracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapAdapter(headers));
        Span span = tracer.buildSpan(StringUtils.defaultString(pathInfo, "/")).asChildOf(parent).start();
        Map<String, String> carrier = new HashMap<>();
        tracer.inject(span.context(), Format.Builtin.TEXT_MAP, new TextMapAdapter(carrier));
        String traceId = carrier.getOrDefault(TRACE_ID_KEY, span.context().toTraceId());
        MDC.put(TRACE_ID_KEY, traceId);
        try (Scope ignored = tracer.activateSpan(span)) {
            call.run(traceId);
        } finally {
            span.finish();
            MDC.remove(TRACE_ID_KEY);
        }
    }

    /**
     * The work to run with the trace set up; it receives the trace id.
     */
    @FunctionalInterface
    public interface TracedCall {
        void run(String traceId) throws IOException, ServletException;
    }
}
