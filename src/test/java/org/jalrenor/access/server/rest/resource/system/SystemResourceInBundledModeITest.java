/*
 * Integration tests for the bootstrap bundle endpoint with the application in bundled mode.
 * Instead of the shared application, the class starts its own after setting the bundled system
 * property and preparing a temporary home directory that holds an empty communication key file;
 * the application home is its "access" subdirectory. setupClass must do these steps before
 * start(), since the application is launched with them in place. cleanupClass closes the
 * application, deletes the directory and restores system properties.
 */
package org.jalrenor.access.server.rest.resource.system;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jalrenor.access.AccessTestApplication;
import org.jalrenor.access.server.model.Role;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.SystemPropertiesHelper;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.util.JsonUtils;
import org.testng.Assert;
import org.testng.annotations.AfterClass;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

public class SystemResourceInBundledModeITest extends AccessITestBase {

    private final SystemPropertiesHelper sysProps = new SystemPropertiesHelper();
    /**
     * Temporary home directory created once per class and deleted in cleanupClass.
     */
    private File artHomeDir;
    /**
     * This class's own application; the tests use this field, not the base class's
     * testApplication() method.
     */
    private AccessTestApplication testApplication;

    /**
     * Returning false stops the base class from starting its shared application for this class.
     */
    @Override
    protected boolean isStartTestApplicationForClass() {
        return false;
    }

    @BeforeClass
    public void setupClass() throws Exception {
        // Set before the application starts; restoreOriginals() in cleanupClass undoes it.
        sysProps.set("jfrog.access.bundled", "true");

        artHomeDir = Files.createTempDirectory(getClass().getName()).toFile();
        // Must precede start(), so the key file already exists when the application starts.
        initArtifactoryHomeDir();

        File accHome = new File(artHomeDir, "access");
        AccessTestApplication.AccessTestAppConfig appConfig = new AccessTestApplication.AccessTestAppConfig(accHome);
        testApplication = AccessTestApplication.start(appConfig);
    }

    @AfterMethod
    public void cleanup() throws Exception {
        testApplication.testContext().authService().logout();
    }

    @AfterClass
    public void cleanupClass() throws Exception {
        // closeQuietly() swallows close errors, so directory deletion and property restore still
        // run.
        IOUtils.closeQuietly(testApplication);
        FileUtils.deleteQuietly(artHomeDir);
        sysProps.restoreOriginals();
    }

    @Test
    public void testCreateBootstrapBundleRequiresAccessAdmin() throws Exception {
        // The token is made first; a valid bearer token for "foo@123" is expected to get 403, not
        // 401, so authentication alone does not permit bundle creation.
        JwtAccessToken simpleAccessToken = createDummyToken(testApplication);
        testApplication.rest()
                .post(SystemResourceITest.BOOTSTRAP_BUNDLE_REQUEST_PATH)
                .noAuth()
                .expectUnauthorized()
                .execute();

        testApplication.rest()
                .post(SystemResourceITest.BOOTSTRAP_BUNDLE_REQUEST_PATH)
                .bearerAuth(simpleAccessToken.getTokenValue())
                .expectForbidden()
                .execute();
    }

    @Test
    public void testCreateBootstrapBundle() throws Exception {
        String json = testApplication.rest()
                .post(SystemResourceITest.BOOTSTRAP_BUNDLE_REQUEST_PATH)
                .defaultAdminAuth()
                .expectCreated()
                .execute()
                .bodyAsString();

        Map responseData = JsonUtils.readValue(json, Map.class);
        // The response names a file path; the test only checks that the file exists on disk.
        String filepath = (String)responseData.get("file");
        File file = new File(filepath);
        Assert.assertTrue(file.exists());
    }

    /**
     * Logs an ADMIN principal into the test context only while the token service creates the
     * token, then logs out so later requests in the test do not run under that login.
     */
    private JwtAccessToken createDummyToken(AccessTestApplication testApplication) {
        User user = UserImpl.builder()
                .role(Role.ADMIN)
                .username("me")
                .build();
        UserPrincipal principal = new UserPrincipal(testApplication.testContext().serverId(), user);
        testApplication.testContext().authService().login(principal);

        TokenSpec tokenSpec = TokenSpec.create()
                .subject("foo@123")
                .scope("foo@123:admin");
        JwtAccessToken accessToken = testApplication.testContext().tokenService().createToken(tokenSpec).getAccessToken();
        testApplication.testContext().authService().logout();
        return accessToken;
    }

    private File initArtifactoryHomeDir() throws IOException {
        // FileUtils.touch() creates the missing etc/security directories and an empty file; the
        // returned directory is ignored by setupClass.
        FileUtils.touch(new File(artHomeDir, "etc/security/communication.key"));
        return artHomeDir;
    }
}
