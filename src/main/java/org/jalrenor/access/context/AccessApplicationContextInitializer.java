/*
 * Supplies the access-specific hooks for the generic context initializer, which works with an
 * AccessHome. These hooks locate the home, start the bootstrap logger in its logs directory,
 * delegate environment preparation to the startup facade, build the access logger configuration,
 * and finally write the current version to the home's version file. The startup facade is reached
 * through its static get() accessor and is not injected.
 */
package org.jalrenor.access.context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.jalrenor.access.AccessApplication;
import org.jalrenor.access.filter.AccessLoggerConfigInfo;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.startup.AccessServerStartupFacade;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.app.context.JFrogApplicationContextInitializer;
import org.jalrenor.common.logging.BootstrapLogger;
import org.jalrenor.common.logging.logback.servlet.LoggerConfigInfo;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;

/**
 * Lowest precedence means Spring applies every other ordered initializer before this one.
 */
@Order(Ordered.LOWEST_PRECEDENCE)
public class AccessApplicationContextInitializer extends JFrogApplicationContextInitializer<AccessHome> {

    private static final String STANDALONE_CTX_ID = "";

    public AccessApplicationContextInitializer() {
        super(AccessApplication.class);
    }

    protected void preInitialize(ConfigurableApplicationContext applicationContext) {
        // do nothing
    }

    @Override
    protected void postInitialize(AccessHome accessHome, ConfigurableApplicationContext applicationContext) {
        // Runs on every start, so the file always reflects the running version and not the one
        // from an earlier install.
        writeVersionPropertiesFile(accessHome.getVersionFile());
    }

    @Override
    protected void prepareEnvironment(AccessHome accessHome, ConfigurableApplicationContext applicationContext) {
        AccessServerStartupFacade.get().prepareEnvironment(accessHome, applicationContext);
    }

    @Override
    protected LoggerConfigInfo createApplicationLoggerConfigInfo(AccessHome accessHome, String contextId) {
        return new AccessLoggerConfigInfo(contextId, accessHome);
    }

    @Override
    protected AccessHome initJFrogHome(ConfigurableApplicationContext applicationContext) {
        // The finder resolves the home from the context, and its logs directory then becomes the
        // target of the "jfrog-access" bootstrap logger.
        AccessHome accessHome = AccessServerStartupFacade.get().getAccessHomeFinder().find(applicationContext);

        // Initialize bootstrap logger to this home's log directory
        BootstrapLogger.init("jfrog-access", accessHome.getLogsDir());

        return accessHome;
    }

    /**
     * FileOutputStream creates a missing file or truncates an existing one. The try-with-resources
     * block closes the stream even if store fails. Any IOException, including one from a missing
     * parent directory, is wrapped in a RuntimeException that names the absolute path and
     * propagates out of postInitialize.
     */
    private void writeVersionPropertiesFile(File accessVersionFile) {
        Properties currentVersionProps = new Properties();
        AccessVersion.current().write(currentVersionProps);
        try (FileOutputStream versionFop = new FileOutputStream(accessVersionFile)) {
            currentVersionProps.store(versionFop, "JFrog Access version properties file.");
        } catch (IOException e) {
            throw new RuntimeException("Could not write current version to " + accessVersionFile.getAbsolutePath(), e);
        }
    }

}
