/*
 * Starts the test application with multi-tenancy on and the metrics URI tag cap at two. It checks
 * that a request's tenant id reaches the handler and the Jersey request metric, and that a URI
 * past the cap gets no tag.
 */
package org.jalrenor.access.filter;

import java.util.Arrays;

import org.jalrenor.access.AccessTestApplication;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestRequest;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;

/**
 * Multi-tenancy on, and at most two Jersey URI tags.
 */
public class TenantContextITest extends AccessITestBase {
    private static final String[] PROPS = {"jfrog.access.multitenancy.enabled", "management.metrics.web.server.max-uri-tags"};

    /**
     * The properties are set only while the application starts and are cleared right after, so
     * they reach its environment but not other test classes.
     */
    @Override
    protected AccessTestApplication startAccessApplication() {
        System.setProperty(PROPS[0], "true");
        System.setProperty(PROPS[1], "2");
        try {
            return super.startAccessApplication();
        } finally {
            Arrays.stream(PROPS).forEach(System::clearProperty);
        }
    }

    @Test
    public void tenantContextAndJerseyMetrics() {
        // Without a tenant header /api/hello answers 500, while the ping still succeeds.
        testApplication().rest().get("/api/hello").expectStatus(500).execute();
        testApplication().pingRequest().expectOk().execute();
        assertEquals(testApplication().rest().get("/api/test/probe").header("X-JFrog-Tenant-Id", "t1").header("User-Agent", "cli/2")
                .expectOk().execute().bodyAsString(), "|t1|cli/2");
        metric("tenantid:t1", "uri:/api/test/probe").expectOk().execute();
        // a third URI is past the cap
        testApplication().rest().get("/api/hello").header("X-JFrog-Tenant-Id", "t1").expectOk().execute();
        metric("uri:/api/hello").expectNotFound().execute();
    }

    private RestRequest metric(String... tags) {
        return testApplication().rest().get("/system/metrics/jersey.server.requests").queryParam("tag", tags).defaultAdminAuth()
                .header("X-JFrog-Tenant-Id", "t1");
    }
}
