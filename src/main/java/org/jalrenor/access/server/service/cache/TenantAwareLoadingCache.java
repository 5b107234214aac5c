/*
 * Keeps a separate Guava LoadingCache for each tenant, chosen by the current tenant id on every
 * call, so entries of different tenants stay apart.
 */
package org.jalrenor.access.server.service.cache;

import com.google.common.cache.LoadingCache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import org.jalrenor.access.multitenant.MultiTenantService;

/**
 * One loading cache per tenant, each made by the supplier on the tenant's first use.
 */
public class TenantAwareLoadingCache<K, V> {
    /**
     * Calls made without a tenant id all share the cache stored under this empty key.
     */
    private static final String NO_TENANT = "";

    private final MultiTenantService multiTenantService;
    private final Supplier<LoadingCache<K, V>> cacheSupplier;
    private final Map<String, LoadingCache<K, V>> caches = new ConcurrentHashMap<>();

    public TenantAwareLoadingCache(MultiTenantService multiTenantService, Supplier<LoadingCache<K, V>> cacheSupplier) {
        this.multiTenantService = multiTenantService;
        this.cacheSupplier = cacheSupplier;
    }

    public V get(K key) throws ExecutionException {
        return cache().get(key);
    }

    public void invalidate(K key) {
        cache().invalidate(key);
    }

    /**
     * Drops every tenant's entries.
     */
    public void invalidateAll() {
        // Clears the entries of every cache made so far, but the cache objects themselves stay in
        // the map.
        caches.values().forEach(LoadingCache::invalidateAll);
    }

    private LoadingCache<K, V> cache() {
        String tenantId = multiTenantService.getTenantId();
        // computeIfAbsent on the concurrent map runs the supplier once per tenant, even when first
        // calls happen at the same time.
        return caches.computeIfAbsent(tenantId == null ? NO_TENANT : tenantId, tenant -> cacheSupplier.get());
    }
}
