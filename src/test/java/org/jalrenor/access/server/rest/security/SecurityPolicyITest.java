/*
 * Runs the security chain on its own application instead of the shared one. Its access config
 * disables anonymous access and locks a user for two seconds after two failed logins. app() builds
 * a clean home, writes the config and starts the application on first use, so both tests share one
 * instance, which is closed after the class.
 */
package org.jalrenor.access.server.rest.security;

import java.io.File;
import java.nio.file.Files;

import org.jalrenor.access.AccessTestApplication;
import org.jalrenor.access.AccessTestApplication.AccessTestAppConfig;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.TestUtils;
import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

import static org.testng.Assert.assertTrue;

/**
 * The chain under an access configuration without anonymous access and with a short user lock.
 */
public class SecurityPolicyITest extends AccessITestBase {
    private AccessTestApplication app;

    @Override
    protected boolean isStartTestApplicationForClass() {
        // Returning false keeps the base class from starting the shared application.
        return false;
    }

    private AccessTestApplication app() throws Exception {
        if (app == null) {
            File home = TestUtils.createCleanTestDir(getClass(), "/access");
            Files.createDirectories(home.toPath().resolve("etc"));
            Files.writeString(home.toPath().resolve("etc/access.config.yml"), "security:\n  anonymousAccessEnabled: false\n"
                    + "  userLockPolicy:\n    maxFailedLogins: 2\n    lockSeconds: 2\n");
            app = AccessTestApplication.start(new AccessTestAppConfig(home));
        }
        return app;
    }

    @AfterClass
    public void stop() {
        if (app != null) {
            app.close();
        }
    }

    @Test
    public void anonymousAccessDisabled() throws Exception {
        // Missing credentials and a bearer token in place of Basic are both refused, while health
        // still answers anonymously.
        app().rest().get("/api/hello").expectUnauthorized().execute();
        app().rest().get("/api/hello").bearerAuth("not-basic").expectUnauthorized().execute();
        app().rest().get("/api/hello").defaultAdminAuth().execute();
        app().rest().get("/system/monitor/health").execute();
    }

    @Test
    public void userLockedAfterFailuresUntilLockEnds() throws Exception {
        // Two bad passwords reach maxFailedLogins of 2, so the third attempt is refused as locked
        // even with the right password.
        app().rest().get("/api/secured/hello").basicAuth("admin", "bad").expectUnauthorized().execute();
        app().rest().get("/api/secured/hello").basicAuth("admin", "bad").expectUnauthorized().execute();
        String refused = app().rest().get("/api/secured/hello").defaultAdminAuth().expectUnauthorized().execute().bodyAsString();
        assertTrue(refused.contains("temporarily locked"), refused);
        // 2200 ms is the 2-second lockSeconds plus a 200 ms margin, after which the correct
        // password works again.
        Thread.sleep(2200);
        app().rest().get("/api/secured/hello").defaultAdminAuth().execute();
    }
}
