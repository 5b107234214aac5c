/*
 * Adds a tenantid tag to Jersey's default request-metric tags, reading the tenant from
 * MultiTenantService each time tags are built. Both request and long-request tags pass through
 * withTenant.
 */
package org.jalrenor.access.rest.config;

import io.micrometer.core.instrument.Tag;

import java.util.ArrayList;
import java.util.List;

import org.glassfish.jersey.micrometer.server.DefaultJerseyTagsProvider;
import org.glassfish.jersey.micrometer.server.JerseyTagsProvider;
import org.glassfish.jersey.server.monitoring.RequestEvent;
import org.jalrenor.access.multitenant.MultiTenantService;

public class TenantAwareJerseyTagsProvider implements JerseyTagsProvider {

    private final DefaultJerseyTagsProvider delegate = new DefaultJerseyTagsProvider();
    private final MultiTenantService multiTenantService;

    public TenantAwareJerseyTagsProvider(MultiTenantService multiTenantService) {
        this.multiTenantService = multiTenantService;
    }

    @Override
    public Iterable<Tag> httpRequestTags(RequestEvent event) {
        return withTenant(delegate.httpRequestTags(event));
    }

    @Override
    public Iterable<Tag> httpLongRequestTags(RequestEvent event) {
        return withTenant(delegate.httpLongRequestTags(event));
    }

    private Iterable<Tag> withTenant(Iterable<Tag> tags) {
        List<Tag> result = new ArrayList<>();
        // Copies the delegate's tags into a fresh list so the tenant tag can be appended without
        // touching the delegate's result.
        tags.forEach(result::add);
        result.add(Tag.of("tenantid", resolveTenantId()));
        return result;
    }

    private String resolveTenantId() {
        try {
            String tenantId = multiTenantService.getTenantId();
            return tenantId != null ? tenantId : "";
        } catch (Exception e) {
            // Any exception from the tenant lookup yields an empty value, as null does, so tagging
            // never fails the metric.
            return "";
        }
    }
}
