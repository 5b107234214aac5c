/*
 * Integration tests for system endpoints when the application runs in its default, non-bundled
 * mode. Ping must succeed with no credentials and with admin credentials, but fail with wrong
 * basic credentials, and a bootstrap bundle request must be refused as unsupported. After each
 * test, cleanup logs out of the test context and restores system properties.
 */
package org.jalrenor.access.server.rest.resource.system;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.SystemPropertiesHelper;
import org.jalrenor.access.util.JsonUtils;
import org.testng.Assert;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.Test;

public class SystemResourceITest extends AccessITestBase {

    /**
     * Package-visible so the bundled-mode test in this package reuses the same paths.
     */
    static final String SYSTEM_PING_REQUEST_PATH = "/api/v1/system/ping";
    static final String BOOTSTRAP_BUNDLE_REQUEST_PATH = "/api/v1/system/bootstrap_bundle";

    private final SystemPropertiesHelper sysProps = new SystemPropertiesHelper();


    @AfterMethod
    public void cleanup() throws Exception {
        testApplication().testContext().authService().logout();
        sysProps.restoreOriginals();
    }

    @Test
    public void testPing() throws Exception {
        testApplication().rest()
                .get(SYSTEM_PING_REQUEST_PATH)
                .noAuth()
                .execute();

        testApplication().rest()
                .get(SYSTEM_PING_REQUEST_PATH)
                .defaultAdminAuth()
                .execute();

        // Wrong credentials yield 401 even though sending no credentials at all is accepted.
        testApplication().rest()
                .get(SYSTEM_PING_REQUEST_PATH)
                .basicAuth("foo", "bar")
                .expectUnauthorized()
                .execute();
    }

    @Test
    public void testCreateBootstrapBundleNotSupportedInNonBundledMode() throws Exception {
        // No credentials are sent, yet 400 rather than 401 is expected.
        String json = testApplication().rest()
                .post(BOOTSTRAP_BUNDLE_REQUEST_PATH)
                .noAuth()
                .expectBadRequest()
                .execute()
                .bodyAsString();

        Map responseData = JsonUtils.readValue(json, Map.class);
        // The error body carries an "errors" list; only the first entry's message is checked.
        List<Map> errors = (List<Map>) responseData.get("errors");
        Assert.assertEquals(errors.get(0).get("message"), "Not supported");
    }



}
