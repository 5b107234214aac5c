package org.jalrenor.access.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.time.Duration;

import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * An in-memory map whose entries expire a while after they were put; it keeps what a sessionless
 * login flow must find again on the callback (a pending authorization or authentication request).
 * Each injection point gets its own cache.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class EnrichedCache<K, V> {
    static final Duration EXPIRY = Duration.ofMinutes(10);

    private final Cache<K, V> cache = CacheBuilder.newBuilder()
            .expireAfterWrite(EXPIRY)
            .build();

    public void put(K key, V value) {
        cache.put(key, value);
    }

    /**
     * The value under the key, removed from the cache; null when absent or expired.
     */
    public V removeValue(K key) {
        return cache.asMap().remove(key);
    }
}
