/*
 * Exposes the Swagger UI under /api-docs unless it is disabled, redirecting the bare path to its
 * index page and serving files from the swagger-ui classpath folder. Both registration methods
 * check the same predicate, so either both mappings exist or neither does.
 */
package org.jalrenor.access.rest.config;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewControllerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
public class SwaggerConfig implements WebMvcConfigurer {

    private final AccessInternalConfigurationService configurationService;
    private final MultiTenantService multiTenantService;

    public SwaggerConfig(AccessInternalConfigurationService configurationService, MultiTenantService multiTenantService) {
        this.configurationService = configurationService;
        this.multiTenantService = multiTenantService;
    }

    @Override
    public void addViewControllers(ViewControllerRegistry registry) {
        if (isSwaggerDisabled()) {
            return;
        }

        // A request to /api-docs is answered with a redirect to /api-docs/index.html, which the
        // resource handler registered below serves.
        registry.addRedirectViewController("/api-docs", "/api-docs/index.html");
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        if (isSwaggerDisabled()) {
            return;
        }

        registry.addResourceHandler("/api-docs/**").addResourceLocations("classpath:/META-INF/resources/swagger-ui/");
    }

    private boolean isSwaggerDisabled() {
        // Multi-tenancy disables the UI whatever the security setting says, whereas in
        // StaticConfig it turns static serving on.
        return multiTenantService.isEnabled() || configurationService.getConfiguration().getSecurity().getDisableSwaggerUi();
    }
}
