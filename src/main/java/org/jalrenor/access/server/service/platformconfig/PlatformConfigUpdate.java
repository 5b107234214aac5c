package org.jalrenor.access.server.service.platformconfig;

import org.jalrenor.access.common.PlatformConfigUpdateType;

/**
 * Published when a platform setting changes; the key is null for changes that touch every key.
 */
public class PlatformConfigUpdate {
    private final PlatformConfigUpdateType type;
    private final String configKey;

    public PlatformConfigUpdate(PlatformConfigUpdateType type, String configKey) {
        this.type = type;
        this.configKey = configKey;
    }

    public PlatformConfigUpdateType getType() {
        return type;
    }

    public String getConfigKey() {
        return configKey;
    }

    @Override
    public String toString() {
        return "PlatformConfigUpdate{" + type + ", " + configKey + "}";
    }
}
