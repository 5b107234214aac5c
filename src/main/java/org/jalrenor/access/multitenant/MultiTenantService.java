package org.jalrenor.access.multitenant;

import org.jalrenor.access.server.config.AccessConfig;
import org.jalrenor.access.server.config.AccessConfigKeys;
import org.springframework.stereotype.Service;

/**
 * The tenant of the request being served, kept per thread. Multi-tenancy is on or off by
 * {@link AccessConfigKeys#multiTenancyEnabled}.
 */
@Service
public class MultiTenantService {
    private static final ThreadLocal<String> TENANT = new ThreadLocal<>();

    private final boolean enabled;

    public MultiTenantService(AccessConfig accessConfig) {
        this.enabled = accessConfig.getBoolean(AccessConfigKeys.multiTenancyEnabled);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void loadTenantContext(String tenantId) {
        TENANT.set(tenantId);
    }

    public void clearTenantContext() {
        TENANT.remove();
    }

    public String getTenantId() {
        return TENANT.get();
    }
}
