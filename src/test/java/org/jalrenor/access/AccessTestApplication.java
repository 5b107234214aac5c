/*
 * Boots a full application for tests and exposes its context, a bean helper and a REST client
 * aimed at it. The start method first writes JVM-wide system properties for the home dir, port,
 * TLS and context path. It then writes a bootstrap admin credentials file and runs the
 * application. Because these properties are process-wide, two instances started in one JVM would
 * overwrite each other's settings. The close method clears the properties and closes the context.
 */
package org.jalrenor.access;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.config.AccessConfig;
import org.jalrenor.access.server.config.AccessConfigKeys;
import org.jalrenor.access.test.TestUtils;
import org.jalrenor.access.test.utils.rest.RestClient;
import org.jalrenor.access.test.utils.rest.RestRequest;
import org.jalrenor.access.util.AccessCredsFileHelper;
import org.jalrenor.security.file.SecurityFolderHelper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Automates an Access application test server bootstrap, for tests.
 */
public class AccessTestApplication implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(AccessTestApplication.class);

    private final AccessTestContext testContext;
    private final ConfigurableApplicationContext applicationContext;
    private final RestClient restClient;

    public static AccessTestApplication start(Class<?> testClass, String... args) {
        // Uses a fresh, clean home dir derived from the test class and the default settings of
        // AccessTestAppConfig.
        return start(new AccessTestAppConfig(testClass), args);
    }

    public static AccessTestApplication start(AccessTestAppConfig config, String... args) {
        // Prepare spring system props before application bootstrap:
        log.info("Starting Access test application, home dir: {}", config.homeDir.getAbsolutePath());
        System.setProperty("jfrog.access.home", config.homeDir.getAbsolutePath());
        // Port 0 asks the server for any free port; the real one is read back from
        // local.server.port by getPort once startup is done.
        System.setProperty("jfrog.access.http.port", "0");
        System.setProperty("jfrog.access.http.tls.enabled", ""+config.tlsEnabled);
        System.setProperty("server.contextPath", config.contextPath);

        // The credentials are written before AccessApplication.run, so the file is already on disk
        // when startup begins.
        createBootstrapAdminCredentials(config);

        ConfigurableApplicationContext applicationContext = AccessApplication.run(args);
        return new AccessTestApplication(applicationContext);
    }

    private static void createBootstrapAdminCredentials(AccessTestAppConfig config) {
        File bootstrapCredsFile = new File(config.homeDir, "etc/bootstrap.creds");
        try {
            AccessCredsFileHelper.saveAccessCreds(bootstrapCredsFile, config.defaultAdminCreds[0], config.defaultAdminCreds[1]);
            // Restricts the file to owner read and write, since it holds the admin password in the
            // format written by AccessCredsFileHelper.
            SecurityFolderHelper.setPermissionsOnSecurityFile(bootstrapCredsFile.toPath(), SecurityFolderHelper.PERMISSIONS_MODE_600);
        } catch (IOException e) {
            throw new RuntimeException("Failed to create bootstrap credentials file: "+bootstrapCredsFile.getAbsolutePath(), e);
        }
    }

    private AccessTestApplication(ConfigurableApplicationContext applicationContext) {
        this.applicationContext = Objects.requireNonNull(applicationContext, "Application context is required");
        testContext = new AccessTestContext(applicationContext);
        // testContext must exist first because the root certificate is fetched through it; the
        // certificate is passed only when TLS is on, otherwise null.
        restClient = new RestClient(getBaseUrl(), isTlsEnabled() ? testContext.rootCertificate() : null);
    }

    public String getBaseUrl() {
        String scheme = isTlsEnabled() ? "https" : "http";
        // Normalize the context path
        String contextPath = StringUtils.removeStart(StringUtils.stripToEmpty(getContextPath()), "/");
        return StringUtils.removeEnd(scheme + "://localhost:" + getPort() + "/" + contextPath, "/");
    }

    private boolean isTlsEnabled() {
        // Reads the value the running application resolved, not the flag in AccessTestAppConfig,
        // so the scheme matches what the server actually serves.
        AccessConfig accessConfig = applicationContext.getBean(AccessConfig.class);
        return accessConfig.getBoolean(AccessConfigKeys.accessHttpTlsEnabled);
    }

    public String getPort() {
        return applicationContext.getEnvironment().getProperty("local.server.port");
    }

    private String getContextPath() {
        return applicationContext.getEnvironment().getProperty("server.contextPath");
    }

    @Nonnull
    public ApplicationContext context() {
        return applicationContext;
    }

    @Nonnull
    public AccessTestContext testContext() {
        return testContext;
    }

    @Nonnull
    public RestClient rest() {
        return restClient;
    }

    @Override
    public void close() {
        System.clearProperty("jfrog.access.home");
        System.clearProperty("jfrog.access.http.port");
        System.clearProperty("jfrog.access.http.tls.enabled");
        System.clearProperty("server.contextPath");

        applicationContext.close();
    }

    public RestRequest pingRequest() {
        // Returns an unexecuted request; callers add expectations and call execute themselves.
        return rest().get("/api/v1/system/ping");
    }

    public static class AccessTestAppConfig {
        private final File homeDir;
        /**
         * Defaults are TLS on, root context path and admin/password, stored as a two-element
         * [user, password] array.
         */
        private boolean tlsEnabled = true;
        private String contextPath = "/";
        private String[] defaultAdminCreds = new String[]{"admin", "password"};

        public AccessTestAppConfig(Class<?> testClass) {
            try {
                homeDir = TestUtils.createCleanTestDir(testClass, "/access");
            } catch (IOException e) {
                throw new RuntimeException("Failed to create test dir for class "+testClass, e);
            }
        }

        public AccessTestAppConfig(File homeDir) {
            // Uses the given directory as is, so an existing home prepared beforehand keeps its
            // content.
            this.homeDir = homeDir;
        }

        public AccessTestAppConfig tlsEnabled(boolean enabled) {
            tlsEnabled = enabled;
            return this;
        }

        public AccessTestAppConfig contextPath(String path) {
            contextPath = path;
            return this;
        }

        public AccessTestAppConfig defaultAdminCredentials(String user, String password) {
            defaultAdminCreds = new String[]{user, password};
            return this;
        }
    }
}
