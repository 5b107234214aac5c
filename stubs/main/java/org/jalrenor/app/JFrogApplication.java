/*
 * Stand-in for the maker's shared application library (org.jalrenor.app), which no registry serves.
 * Only the members this program calls: a Spring Boot run with the given initializer and the given
 * properties as defaults.
 */
package org.jalrenor.app;

import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public abstract class JFrogApplication {

    private final Class<?> applicationClass;
    private final ApplicationContextInitializer<ConfigurableApplicationContext> initializer;
    private final Properties defaultProperties;

    protected JFrogApplication(Class<?> applicationClass,
            ApplicationContextInitializer<ConfigurableApplicationContext> initializer, Properties defaultProperties) {
        this.applicationClass = applicationClass;
        this.initializer = initializer;
        this.defaultProperties = defaultProperties;
    }

    public static ConfigurableApplicationContext run(Class<?> applicationClass,
            ApplicationContextInitializer<ConfigurableApplicationContext> initializer, Properties defaultProperties,
            String[] args) {
        SpringApplication application = new SpringApplication(applicationClass);
        application.addInitializers(initializer);
        application.setDefaultProperties(defaultProperties);
        return application.run(args);
    }
}
