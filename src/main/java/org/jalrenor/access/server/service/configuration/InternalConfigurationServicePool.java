/*
 * Passes on the AccessInternalConfigurationService bean it is given. Every call returns that same
 * instance, so callers see the configuration it loaded at startup.
 */
package org.jalrenor.access.server.service.configuration;

import org.springframework.stereotype.Service;

/**
 * Hands out the access configuration service.
 */
@Service
public class InternalConfigurationServicePool {
    private final AccessInternalConfigurationService internalConfigurationService;

    public InternalConfigurationServicePool(AccessInternalConfigurationService internalConfigurationService) {
        this.internalConfigurationService = internalConfigurationService;
    }

    public AccessInternalConfigurationService getInternalConfigurationService() {
        return internalConfigurationService;
    }
}
