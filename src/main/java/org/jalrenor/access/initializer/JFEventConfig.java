/*
 * Spring configuration that supplies the JFEventService bean, choosing between the full event
 * service and an inert one from the events setting of the internal configuration. The choice is
 * made once, when Spring creates the bean.
 */
package org.jalrenor.access.initializer;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.jfevent.JFEventSerializersRegistry;
import org.jalrenor.access.server.service.jfevent.JFEventService;
import org.jalrenor.access.server.service.jfevent.JFEventServiceImpl;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.server.service.token.TokenService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@Slf4j
public class JFEventConfig {

    /**
     * Initiate the JFEventService.
     * If users set events.enabled to false - initiate a mock implementation.
     */
    @Bean
    public JFEventService jfEventService(AccessNodeIdProvider accessNodeIdProvider,
                                         PlatformConfigService platformConfigService,
                                         AccessInternalConfigurationService configurationService,
                                         JFEventSerializersRegistry serializersRegistry,
                                         TokenService tokenService, MultiTenantService multiTenantService) {
        // The setting is read through the configuration service at bean creation, so its
        // configuration must already be loaded when this method runs.
        if (configurationService.getConfiguration().getEvents().getEnabled()) {
            // Every injected dependency goes only to the full implementation; the disabled branch
            // uses none of them.
            return new JFEventServiceImpl(accessNodeIdProvider, platformConfigService,
                    configurationService, serializersRegistry, tokenService, multiTenantService);
        } else {
            // An anonymous class with an empty body compiles only because JFEventService leaves
            // nothing abstract, so its calls get the interface's own default behaviour.
            log.info("Event Service is disabled");
            // Mock implementation in case events.enabled is false.
            return new JFEventService() {
            };
        }
    }
}
