package org.jalrenor.access.server.service.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.jalrenor.access.multitenant.MultiTenantService;

/**
 * A value computed on first use, once per tenant, until it is refreshed or invalidated.
 */
public class TenantAwareLazyObject<T> {
    private static final String NO_TENANT = "";

    private final MultiTenantService multiTenantService;
    private final Supplier<T> supplier;
    private final Map<String, T> values = new ConcurrentHashMap<>();

    TenantAwareLazyObject(MultiTenantService multiTenantService, Supplier<T> supplier) {
        this.multiTenantService = multiTenantService;
        this.supplier = supplier;
    }

    public T get() {
        String tenant = tenant();
        T value = values.get(tenant);
        if (value == null) {
            value = supplier.get();
            values.put(tenant, value);
        }
        return value;
    }

    /**
     * Computes the current tenant's value again; when that fails, the old value stays.
     */
    public void refresh() {
        values.put(tenant(), supplier.get());
    }

    /**
     * Drops every tenant's value.
     */
    public void invalidateAll() {
        values.clear();
    }

    private String tenant() {
        String tenantId = multiTenantService.getTenantId();
        return tenantId == null ? NO_TENANT : tenantId;
    }
}
