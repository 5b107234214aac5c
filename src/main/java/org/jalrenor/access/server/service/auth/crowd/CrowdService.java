/*
 * Reads the Crowd setting and the Crowd proxy setting from PlatformConfigService under two fixed
 * keys. Each getter asks PlatformConfigService again. A key with nothing stored gives an empty
 * Optional.
 */
package org.jalrenor.access.server.service.auth.crowd;

import java.util.Optional;

import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.springframework.stereotype.Service;

/**
 * The Crowd platform settings.
 */
@Service
public class CrowdService {
    /**
     * CrowdAuthenticationProvider and AccessCrowdClientSupplier both read the setting stored under
     * this key.
     */
    public static final String SETTING_KEY = "crowd.setting";
    public static final String PROXY_KEY = "crowd.proxy.setting";

    private final PlatformConfigService platformConfigService;

    public CrowdService(PlatformConfigService platformConfigService) {
        this.platformConfigService = platformConfigService;
    }

    public Optional<CrowdSetting> getCrowdSetting() {
        return platformConfigService.get(SETTING_KEY, CrowdSetting.class);
    }

    public Optional<CrowdProxySetting> getProxy() {
        return platformConfigService.get(PROXY_KEY, CrowdProxySetting.class);
    }
}
