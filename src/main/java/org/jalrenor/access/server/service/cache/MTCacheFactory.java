/*
 * Builds per-tenant lazy values that share the injected MultiTenantService, so each value looks up
 * the current tenant on every access.
 */
package org.jalrenor.access.server.service.cache;

import java.util.function.Supplier;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.springframework.stereotype.Component;

/**
 * Makes the tenant-aware caches, keyed by the request's tenant.
 */
@Component
public class MTCacheFactory {
    private final MultiTenantService multiTenantService;

    public MTCacheFactory(MultiTenantService multiTenantService) {
        this.multiTenantService = multiTenantService;
    }

    /**
     * The supplier is not run here; it first runs when get is called on the returned object.
     */
    public <T> TenantAwareLazyObject<T> createTenantAwareLazyObject(Supplier<T> supplier) {
        return new TenantAwareLazyObject<>(multiTenantService, supplier);
    }
}
