/*
 * Integration tests that start the program on fresh home folders and check what start-up produces:
 * the base URL's scheme and context path, answers from the ping, info, health, web app and API
 * docs endpoints, and a config file that turns the web app and API docs off. The TLS test starts
 * twice on one home to show the root certificate survives a restart. The last test runs the
 * development main class in its own JVM from a nested working folder.
 */
package org.jalrenor.access;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.util.concurrent.TimeUnit;

import org.jalrenor.access.AccessTestApplication.AccessTestAppConfig;
import org.jalrenor.access.test.TestUtils;
import org.jalrenor.access.test.utils.rest.RestClient;
import org.jalrenor.access.version.AccessVersion;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

/**
 * Starts on a home folder: plain HTTP with a context path, the access config file, TLS with the
 * root certificate kept across restarts, and the development start that finds devenv/.
 */
public class AccessStartITest {

    @Test
    public void plainHttpWithContextPath() throws Exception {
        File home = TestUtils.createCleanTestDir(getClass(), "/plain");
        // try-with-resources closes the application at the end of each test, so the next start is
        // not blocked by it.
        try (AccessTestApplication app = AccessTestApplication.start(new AccessTestAppConfig(home).tlsEnabled(false).contextPath("/access"))) {
            assertTrue(app.getBaseUrl().startsWith("http://") && app.getBaseUrl().endsWith("/access"));
            RestClient rest = app.rest();
            assertEquals(rest.get("/api/v1/system/ping").execute().bodyAsString(), "OK");
            String info = rest.get("/system/info").execute().bodyAsString();
            AccessVersion version = AccessVersion.current();
            // The info answer must carry the same name and revision that the build resource gives
            // AccessVersion.
            assertTrue(info.contains(version.getName()) && info.contains(version.getRevision()), info);
            assertTrue(rest.get("/system/monitor/health").execute().bodyAsString().contains("UP"));
            assertTrue(rest.get("/webapp/index.html").execute().bodyAsString().contains("<html>"));
            assertTrue(rest.get("/api-docs").execute().bodyAsString().contains("swagger.json"));
        }
    }

    @Test
    public void configTurnsStaticsOffAndTlsKeepsRootCertificate() throws Exception {
        File home = TestUtils.createCleanTestDir(getClass(), "/tls");
        // etc/ is made first so access.config.yml is in place before the first start.
        Files.createDirectories(new File(home, "etc").toPath());
        Files.writeString(new File(home, "etc/access.config.yml").toPath(),
                "frontend:\n  serveStatics: false\nsecurity:\n  disableSwaggerUi: true\n");
        Certificate first;
        try (AccessTestApplication app = AccessTestApplication.start(new AccessTestAppConfig(home))) {
            assertTrue(app.getBaseUrl().startsWith("https://"));
            app.rest().get("/webapp/index.html").expectNotFound().execute();
            app.rest().get("/api-docs").expectNotFound().execute();
            first = app.testContext().rootCertificate();
        }
        // Second start on the same home: an equal root certificate shows it was kept in the home
        // rather than made again.
        try (AccessTestApplication app = AccessTestApplication.start(new AccessTestAppConfig(home))) {
            app.pingRequest().execute();
            assertEquals(app.testContext().rootCertificate(), first);
        }
    }

    @Test
    public void devStartFindsDevenv() throws Exception {
        File dir = TestUtils.createCleanTestDir(getClass(), "/dev");
        File work = new File(dir, "a/b");
        assertTrue(new File(dir, "devenv").mkdirs() && work.mkdirs());
        // A child JVM with this JVM's java binary and class path, port 0 so any free port is
        // taken, started in a/b under the test folder, with its output in out.log.
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Djfrog.access.http.port=0",
                StartAccessApplicationDev.class.getName())
                .directory(work).redirectErrorStream(true).redirectOutput(new File(dir, "out.log")).start();
        try {
            File versionFile = new File(dir, "devenv/.jfrog-access/data/access.version.properties");
            // Polls up to 120 times at 500 ms, about a minute, for the version file under
            // devenv/.jfrog-access/data.
            for (int i = 0; i < 120 && !versionFile.exists(); i++) {
                TimeUnit.MILLISECONDS.sleep(500);
            }
            assertTrue(versionFile.exists(), "the dev start did not use devenv/.jfrog-access");
        } finally {
            // waitFor is bounded at 30 seconds so a child that does not stop cannot hang the test.
            process.destroy();
            process.waitFor(30, TimeUnit.SECONDS);
        }
    }
}
