/*
 * Checks the migration of a home directory from an older release. Before each test, an archived
 * home is unzipped into a new temp dir, and the test starts its own application on that dir. It
 * then checks that the server id and server name survive, and that the version file matches the
 * current version. It also checks that the old etc/access.properties file is gone, and that the
 * new properties and config files drop removed keys and carry the latest format versions.
 */
package org.jalrenor.access.server.migration.v2_0_0;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.access.AccessTestApplication;
import org.jalrenor.access.server.AccessProperties;
import org.jalrenor.access.server.config.migration.AccessMigratableConfigVersion;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.TestUtils;
import org.jalrenor.access.version.AccessVersion;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

/**
 * Tests an upgrade flow from Access 1.0.0 version (1_0_0 home dir).
 */
public class UpgradeAccessServerFromVersion1_0_0ITest extends AccessITestBase {

    private File homeDir;
    private AccessTestApplication testApplication;

    @Override
    protected boolean isStartTestApplicationForClass() {
        // Returns false to the base-class hook, because the application has to start on the
        // unzipped old home rather than a fresh one.
        return false;
    }

    @BeforeMethod
    public void setUp() throws Exception {
        homeDir = Files.createTempDirectory(getClass().getSimpleName()).toFile();
        // new File(URI) accepts only file: URIs, so the archive must be on disk as a resource and
        // not packed inside a jar.
        File home1_0_0ZipFile = new File(getClass().getResource("/server/upgrade/jf-access_home_v1.0.0.zip").toURI());
        TestUtils.unzip(home1_0_0ZipFile, homeDir);
    }

    @AfterMethod
    public void tearDown() throws Exception {
        // Stops the application, then removes the whole unzipped home, including files the upgrade created.
        IOUtils.closeQuietly(testApplication);
        FileUtils.forceDelete(homeDir);
    }

    @Test
    public void testUpgradeFromVersion1_0_0() throws Exception {
        // The File constructor keeps the unzipped content instead of creating a clean test dir.
        AccessTestApplication.AccessTestAppConfig config = new AccessTestApplication.AccessTestAppConfig(homeDir);
        testApplication = AccessTestApplication.start(config);
        // The expected id is the one stored in the archived home, so a match shows the id was kept
        // rather than regenerated.
        Assert.assertEquals(testApplication.testContext().serverId().toString(), "jf-access@76179044-9131-47ae-9626-4a717268274b");

        // Validate Access Version file:
        File accessVersionFile = testApplication.testContext().home().getAccessVersionFile();
        Assert.assertTrue(accessVersionFile.exists());
        AccessVersion accessVersionFromFile = AccessVersion.read(readProperties(accessVersionFile));
        Assert.assertEquals(accessVersionFromFile, AccessVersion.current());

        // Validate that the obsolete access.properties file is deleted and that the old installation properties are
        // copied to the access.properties file:
        File obsoleteAccessPropertiesFile = new File(homeDir, "etc/access.properties");
        Assert.assertFalse(obsoleteAccessPropertiesFile.exists(), "File should not exist: "+obsoleteAccessPropertiesFile.getAbsolutePath());
        AccessProperties accessProperties = new AccessProperties(testApplication.testContext().home());
        // The server name is read through AccessProperties from its new location and must equal
        // the value from the old installation.
        Assert.assertEquals(accessProperties.getServerName().get(), "da8079dd-b16d-48b9-b265-67601258f38e");

        // Validate access.properties file content:
        Properties accessPropsContent = readProperties(testApplication.testContext().home().getAccessPropertiesFile());
        Assert.assertFalse(accessPropsContent.containsKey("access.server.version"));
        // Properties values are strings, so the format version is compared against "2" and not a
        // number.
        Assert.assertEquals(accessPropsContent.get(".access.properties.version"), "2", "the access.properties file is expected to have the latest config file version");

        // Validate access config file content:
        Properties configProps = readProperties(testApplication.testContext().home().getAccessConfigFile());
        Assert.assertFalse(configProps.containsKey("http.tls_port"));
        Assert.assertFalse(configProps.containsKey("http.interface"));
        // The config file must be stamped with the current migratable config version string after
        // its removed keys are gone.
        Assert.assertEquals(configProps.get(".access.config.version"), AccessMigratableConfigVersion.current().getVersionString(), "the access.config file is expected to have the latest config file version");
    }

    private static Properties readProperties(File file) throws IOException {
        Properties props = new Properties();
        // Properties.load with an InputStream reads the file as ISO-8859-1, and try-with-resources
        // closes the stream even if loading fails.
        try (InputStream in = new FileInputStream(file)) {
            props.load(in);
        }
        return props;
    }
}
