/*
 * Sets up the Jersey application inside Spring: the constructor registers a JSON provider with a
 * tuned Jackson mapper, then HK2 bindings, then every request filter, response filter, dynamic
 * feature, @Path resource and @Provider bean found in the Spring context. The order matters,
 * because the bindings must exist before the classes that inject HttpService or HttpRequestContext
 * are registered. Each discovered bean is registered by its class, not as the bean instance. WADL
 * generation is switched off at the end.
 */
package org.jalrenor.access.rest.config;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.ws.rs.Path;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.container.ContainerResponseFilter;
import jakarta.ws.rs.container.DynamicFeature;
import jakarta.ws.rs.ext.Provider;

import java.util.Map;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jackson.internal.jackson.jaxrs.json.JacksonJaxbJsonProvider;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.jalrenor.access.rest.HttpRequestContextFactory;
import org.jalrenor.access.server.rest.HttpRequestContext;
import org.jalrenor.access.server.service.http.HttpService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class JerseyConfig extends ResourceConfig {
    private static final Logger log = LoggerFactory.getLogger(JerseyConfig.class);
    private final ApplicationContext applicationContext;
    private final HttpService httpService;

    @Autowired
    public JerseyConfig(ApplicationContext applicationContext, HttpService httpService) {
        this.applicationContext = applicationContext;
        this.httpService = httpService;
        // NON_ABSENT leaves out null fields and empty Optionals when writing JSON, and turning off
        // FAIL_ON_UNKNOWN_PROPERTIES lets clients send extra fields without causing a
        // deserialization error.
        ObjectMapper mapper = new ObjectMapper();
        mapper.setSerializationInclusion(JsonInclude.Include.NON_ABSENT);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        JacksonJaxbJsonProvider provider = new JacksonJaxbJsonProvider();
        provider.setMapper(mapper);
        register(provider);

        // register the dependencies before registering additional classes
        registerCustomBindings();

        // register all additional resources, providers, filters and features found in the application context
        registerAdditionalFilters();
        registerAdditionalResources();
        registerAdditionalProviders();

        // Turning off WADL means no generated application.wadl endpoint is served next to the
        // registered resources.
        property(ServerProperties.WADL_FEATURE_DISABLE, true);
    }

    /**
     * The anonymous HK2 binder makes the Spring-managed HttpService injectable by Jersey, and
     * makes a fresh HttpRequestContext for each request through HttpRequestContextFactory.
     */
    private void registerCustomBindings() {
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                bind(httpService).to(HttpService.class);
                // proxy(true) lets longer-lived components get a proxy that resolves to the
                // current request's context on each call, while proxyForSameScope(false) gives
                // request-scoped components the real instance directly.
                bindFactory(HttpRequestContextFactory.class).to(HttpRequestContext.class).in(RequestScoped.class).proxy(true).proxyForSameScope(false);
            }
        });
    }

    private void registerAdditionalResources() {
        applicationContext.getBeansWithAnnotation(Path.class)
                .forEach((name, bean) -> {
                    Class<?> resourceClass = bean.getClass();
                    log.debug("Registering jakarta-rs resource: {}", resourceClass.getName());
                    register(resourceClass);
                });
    }

    private void registerAdditionalProviders() {
        applicationContext.getBeansWithAnnotation(Provider.class)
                .forEach((name, bean) -> {
                    Class<?> providerClass = bean.getClass();
                    log.debug("Registering jakarta-rs provider: {}", providerClass.getName());
                    register(providerClass);
                });
    }

    private void registerAdditionalFilters() {
        Map<String, ContainerRequestFilter> requestFilters = applicationContext.getBeansOfType(ContainerRequestFilter.class);
        requestFilters.forEach((name, bean) -> {
            Class<?> filterClass = bean.getClass();
            log.debug("Registering jakarta-rs request filter: {}", filterClass.getName());
            register(filterClass);
        });

        Map<String, ContainerResponseFilter> responseFilters = applicationContext.getBeansOfType(ContainerResponseFilter.class);
        responseFilters.forEach((name, bean) -> {
            Class<?> filterClass = bean.getClass();
            log.debug("Registering jakarta-rs response filter: {}", filterClass.getName());
            register(filterClass);
        });

        Map<String, DynamicFeature> dynamicFeatures = applicationContext.getBeansOfType(DynamicFeature.class);
        dynamicFeatures.forEach((name, bean) -> {
            Class<?> filterClass = bean.getClass();
            log.debug("Registering jakarta-rs dynamic feature: {}", filterClass.getName());
            register(filterClass);
        });
    }
}
