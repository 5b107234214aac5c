/*
 * Stand-in for the maker's shared application library (org.jalrenor.app), which no registry serves.
 * Only the members this program calls. Both launch paths set up the application alike, with the
 * given initializer and the given properties as defaults: the static run starts it as a program; an
 * instance, deployed in a servlet container, configures it there (a SpringBootServletInitializer).
 */
package org.jalrenor.app;

import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.servlet.support.SpringBootServletInitializer;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public abstract class JFrogApplication extends SpringBootServletInitializer {

    private final Class<?> applicationClass;
    private final ApplicationContextInitializer<ConfigurableApplicationContext> initializer;
    private final Properties defaultProperties;

    protected JFrogApplication(Class<?> applicationClass,
            ApplicationContextInitializer<ConfigurableApplicationContext> initializer, Properties defaultProperties) {
        this.applicationClass = applicationClass;
        this.initializer = initializer;
        this.defaultProperties = defaultProperties;
    }

    @Override
    protected SpringApplicationBuilder configure(SpringApplicationBuilder builder) {
        return builder.sources(applicationClass).initializers(initializer).properties(defaultProperties);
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
