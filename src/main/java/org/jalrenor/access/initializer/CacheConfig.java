/*
 * Turns on Spring caching backed by in-memory concurrent maps, naming the caches from the
 * internal.caches.names property, which Spring splits on commas into the array.
 */
package org.jalrenor.access.initializer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableCaching
public class CacheConfig {
    @Bean
    public CacheManager cacheManager(@Value("${internal.caches.names}") String[] caches) {
        // With names fixed here, the manager holds only these caches and returns null for any
        // other name rather than creating one.
        return new ConcurrentMapCacheManager(caches);
    }
}
