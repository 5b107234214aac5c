/*
 * Builds Spring Boot server properties from the program's own settings before the context
 * refreshes, and finds the home folder from the environment. A caller gets the shared instance
 * through get(), finds the AccessHome with getAccessHomeFinder().find(context), then passes it to
 * prepareEnvironment, which needs the home to build the CertificateService. The collected map goes
 * in as the first property source, so its server.* values win over any other source that sets the
 * same keys.
 */
package org.jalrenor.access.server.startup;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.config.AccessConfigKeys;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.version.AccessVersion;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.MapPropertySource;

/**
 * Start-up steps that run before the Spring context refreshes: finding the home, and turning the
 * server's own settings into the web server's port, TLS, context path and Server header.
 */
public class AccessServerStartupFacade {
    public static final String HOME_PROPERTY = "jfrog.access.home";
    private static final String CONTEXT_PATH_PROPERTY = "server.contextPath";
    /**
     * The one instance get() returns; its only state is the stateless finder, so sharing it is
     * harmless.
     */
    private static final AccessServerStartupFacade INSTANCE = new AccessServerStartupFacade();

    private final AccessHomeFinder accessHomeFinder = new AccessHomeFinder();

    public static AccessServerStartupFacade get() {
        return INSTANCE;
    }

    public AccessHomeFinder getAccessHomeFinder() {
        return accessHomeFinder;
    }

    public void prepareEnvironment(AccessHome accessHome, ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        Map<String, Object> serverProps = new HashMap<>();
        // When the property is unset the key's default value is used; the value is passed on as
        // found, with no parsing here.
        serverProps.put("server.port", environment.getProperty(AccessConfigKeys.accessHttpPort.getPropertyName(),
                AccessConfigKeys.accessHttpPort.getDefaultValue()));
        serverProps.put("server.server-header", "JFrog Access/" + AccessVersion.current().getName());
        // Null or whitespace becomes empty and one trailing slash is dropped: "/access/" gives
        // "/access", " access " gives "access" and then "/access" below, and "/" gives empty, so
        // no context path is set.
        String contextPath = StringUtils.removeEnd(StringUtils.stripToEmpty(environment.getProperty(CONTEXT_PATH_PROPERTY)), "/");
        if (!contextPath.isEmpty()) {
            serverProps.put("server.servlet.context-path", StringUtils.prependIfMissing(contextPath, "/"));
        }

        // Registered as a singleton bean before refresh so later beans get this same instance; it
        // is built whether or not TLS is on.
        CertificateService certificateService = new CertificateService(accessHome);
        applicationContext.getBeanFactory().registerSingleton("certificateService", certificateService);
        boolean tlsEnabled = Boolean.parseBoolean(environment.getProperty(AccessConfigKeys.accessHttpTlsEnabled.getPropertyName(),
                AccessConfigKeys.accessHttpTlsEnabled.getDefaultValue()));
        if (tlsEnabled) {
            serverProps.put("server.ssl.enabled", "true");
            // These PEM properties take resource locations, hence the file: prefix; the absolute
            // path keeps the location independent of the working directory.
            serverProps.put("server.ssl.certificate", "file:" + certificateService.getCertificateFile().getAbsolutePath());
            serverProps.put("server.ssl.certificate-private-key", "file:" + certificateService.getPrivateKeyFile().getAbsolutePath());
        }
        // addFirst puts these values ahead of system properties, application files and every
        // source already registered.
        environment.getPropertySources().addFirst(new MapPropertySource("accessServer", serverProps));
    }

    /**
     * Finds the home folder named by the {@code jfrog.access.home} property.
     */
    public static class AccessHomeFinder {
        /**
         * A missing or blank property stops start-up with the -D hint; the folder is not checked
         * for existence here.
         */
        public AccessHome find(ConfigurableApplicationContext applicationContext) {
            String homePath = applicationContext.getEnvironment().getProperty(HOME_PROPERTY);
            if (StringUtils.isBlank(homePath)) {
                throw new IllegalStateException("No home folder: start with -D" + HOME_PROPERTY + "=<folder>");
            }
            return new AccessHome(new File(homePath));
        }
    }
}
