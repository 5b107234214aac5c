/*
 * Caches the HTTP-SSO setting in a TenantAwareLazyObject from MTCacheFactory, whose loader reads
 * the platform setting. getCachedSetting returns the cached value and loads it again after each
 * invalidation. The two listeners only invalidate; they never load. The next read then picks up
 * whatever is stored.
 */
package org.jalrenor.access.server.service.auth.httpsso;

import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.cache.MTCacheFactory;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.jfconfig.JFConfigReadyEvent;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Service;

/**
 * The HTTP-SSO platform setting, cached per tenant until it changes.
 */
@Service
public class HttpSsoSettingService {
    public static final String CONFIG_KEY = "httpsso.setting";

    private final PlatformConfigService platformConfigService;
    private final TenantAwareLazyObject<HttpSsoSetting> cachedSetting;

    public HttpSsoSettingService(PlatformConfigService platformConfigService, MTCacheFactory mtCacheFactory) {
        this.platformConfigService = platformConfigService;
        this.cachedSetting = mtCacheFactory.createTenantAwareLazyObject(this::loadSetting);
    }

    /**
     * The stored setting, or one with HTTP-SSO off.
     */
    public HttpSsoSetting getCachedSetting() {
        return cachedSetting.get();
    }

    private HttpSsoSetting loadSetting() {
        // With nothing stored, a fresh HttpSsoSetting is used: not proxied, REMOTE_USER as the
        // variable, no auto creation and no profile access.
        return platformConfigService.get(CONFIG_KEY, HttpSsoSetting.class).orElseGet(HttpSsoSetting::new);
    }

    /**
     * The SpEL condition lets through updates of this key and updates with no key, which are taken
     * to mean any setting may have changed.
     */
    @EventListener(value = PlatformConfigUpdate.class, condition = "#event.configKey == null || #event.configKey == '" + CONFIG_KEY + "'")
    public void onUpdate(PlatformConfigUpdate event) {
        // Dropping the cached value makes the next getCachedSetting call read the platform setting
        // again.
        cachedSetting.invalidateAll();
    }

    /**
     * After configuration is ready, an import ends or stale status is recovered, the cache is
     * dropped the same way, so a setting loaded before these events is not served after them.
     */
    @EventListener({JFConfigReadyEvent.class, ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void reload() {
        cachedSetting.invalidateAll();
    }
}
