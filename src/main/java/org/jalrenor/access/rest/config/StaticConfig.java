/*
 * Registers the static frontend resource mapping with Spring MVC only when multi-tenancy is
 * enabled or the frontend serve-statics setting is true, and logs which way the decision went.
 */
package org.jalrenor.access.rest.config;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
@Slf4j
public class StaticConfig implements WebMvcConfigurer {

    private final AccessInternalConfigurationService configurationService;
    private final MultiTenantService multiTenantService;

    @Autowired
    public StaticConfig(AccessInternalConfigurationService configurationService, MultiTenantService multiTenantService) {
        this.configurationService = configurationService;
        this.multiTenantService = multiTenantService;
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Multi-tenancy alone is enough; short-circuit evaluation then skips reading the
        // configuration flag.
        boolean shouldServeFrontendFromAccess = multiTenantService.isEnabled()
            || configurationService.getConfiguration().getFrontend().getServeStatics();

        if (shouldServeFrontendFromAccess) {
            log.debug("frontend.serve-statics is configured to true, hence will start serving frontend resources from Access server");

            // A request for /webapp/index.html is served from classpath:/webapp/index.html.
            registry.addResourceHandler("/webapp/**").addResourceLocations("classpath:/webapp/");
        } else {
            // No handler is registered, so this configuration serves no static resources under
            // /webapp.
            log.info("frontend.serve-statics is configured to false, hence will not serve frontend resources from Access server");
        }
    }
}
