package org.jalrenor.access.server.utils;

import io.jaegertracing.internal.JaegerTracer;
import io.jaegertracing.internal.reporters.NoopReporter;
import io.jaegertracing.internal.samplers.ConstSampler;
import io.opentracing.Tracer;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The tracer behind the request trace ids: Jaeger's, whose {@code uber-trace-id} header
 * TracingFilter reads. Every request is sampled; spans are not sent anywhere.
 */
@Configuration
public class TracerConfig {

    @Bean(destroyMethod = "close")
    public Tracer tracer() {
        return new JaegerTracer.Builder("jfrog-access")
                .withSampler(new ConstSampler(true))
                .withReporter(new NoopReporter())
                .build();
    }
}
