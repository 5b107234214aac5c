package org.jalrenor.access.rest.config;

import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.config.MeterFilter;

import org.glassfish.jersey.micrometer.server.MetricsApplicationEventListener;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jersey.autoconfigure.ResourceConfigCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;

/**
 * Caps Jersey server URI tag cardinality; meters beyond the limit are denied
 */
@Configuration
public class JerseyMetricsConfig {

    @Bean
    @Order(0)
    public MeterFilter jerseyUriTagCardinalityFilter(
            @Value("${management.metrics.web.server.max-uri-tags:200}") int maxUriTags) {
        // Past 200 distinct uri values by default for jersey.server.requests meters, further
        // meters with a new uri are denied, not registered.
        return MeterFilter.maximumAllowableTags("jersey.server.requests", "uri",
                maxUriTags, MeterFilter.deny());
    }

    /**
     * Jersey's micrometer listener: a jersey.server.requests timer per request, tagged by
     * TenantAwareJerseyTagsProvider (the default Jersey tags and tenantid).
     */
    @Bean
    public ResourceConfigCustomizer jerseyServerRequestsMetrics(MeterRegistry meterRegistry,
            MultiTenantService multiTenantService) {
        return config -> config.register(new MetricsApplicationEventListener(meterRegistry,
                new TenantAwareJerseyTagsProvider(multiTenantService), "jersey.server.requests", true));
    }
}
