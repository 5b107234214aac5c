/*
 * Integration tests of what the per-request filters leave behind on a shared test application.
 * They cover request log lines with new and incoming trace ids, a version header shown only to
 * authenticated callers unless a property exposes it, the client version and logging context a
 * request sees, and how trailing slashes are handled. ProbeResource is a JAX-RS resource that
 * reports the MDC context id, tenant id and client version from inside a request. requestLog polls
 * the log file because its lines are written only after the response.
 */
package org.jalrenor.access.filter;

import ch.qos.logback.classic.LoggerContext;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestRequest;
import org.jalrenor.access.version.AccessVersion;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

public class PerRequestFiltersITest extends AccessITestBase {

    @Test
    public void requestLogWithNewAndIncomingTraceIds() throws Exception {
        testApplication().rest().get("/api/hello").queryParam("t", "new").expectOk().execute();
        testApplication().rest().get("/api/hello").queryParam("t", "in").header("uber-trace-id", "ab:cd:0:1").execute();
        // Waits until both requests' lines appear; the | after each query ends the path field, so
        // "?t=new" cannot match a longer query.
        List<String> lines = requestLog("?t=new|", "?t=in|");
        // time|trace id|remote address|username|method|path?query|protocol|status|sizes|ms|user agent
        String[] made = lines.stream().filter(l -> l.contains("?t=new")).findFirst().orElseThrow().split("\\|");
        // A trace made for the request has hex trace and span ids, parent 0 and flags 1, the
        // uber-trace-id form the tracer writes.
        assertTrue(made[1].matches("\\p{XDigit}+:\\p{XDigit}+:0:1"), made[1]);
        // subList(2, 10) takes the eight fields from remote address through ms, leaving out time,
        // trace id and user agent, which change from run to run.
        assertEquals(Arrays.asList(made).subList(2, 10),
                List.of("127.0.0.1", "", "GET", "/api/hello?t=new", "HTTP/1.1", "200", "-1", "12"));
        // An incoming header's trace id is logged exactly as sent, with an empty username between
        // the pipes.
        assertTrue(lines.stream().anyMatch(l -> l.contains("|ab:cd:0:1|127.0.0.1||GET|/api/hello?t=in|")), lines.toString());
    }

    @Test
    public void versionHeader() {
        String version = "JFrog Access/" + AccessVersion.current().getName();
        // Without credentials the version header is absent; with the default admin it is present.
        assertNull(testApplication().pingRequest().execute().headerValue("X-JFrog-Version"));
        assertEquals(testApplication().pingRequest().defaultAdminAuth().execute().headerValue("X-JFrog-Version"), version);
        // Set only around the one request and cleared in finally, so later tests see the default
        // again.
        System.setProperty("shared.security.exposeApplicationHeaders", "true");
        try {
            assertEquals(testApplication().pingRequest().execute().headerValue("X-JFrog-Version"), version);
        } finally {
            System.clearProperty("shared.security.exposeApplicationHeaders");
        }
    }

    @Test
    public void clientVersionAndLoggingContext() {
        // the probe answers: logging context id in the MDC | tenant | client version
        assertEquals(probe().header("X-JFrog-Access-Client-Version", "7.1.0").header("User-Agent", "cli/2")
                .execute().bodyAsString(), "|null|7.1.0");
        // Without the client version header the User-Agent value is reported as the client
        // version; the context id is empty and the tenant null with multi-tenancy off.
        assertEquals(probe().header("User-Agent", "cli/2").execute().bodyAsString(), "|null|cli/2");
        LoggerContext logback = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Logback's log.dir property must point at the home's logs folder.
        assertEquals(logback.getProperty("log.dir"), testApplication().testContext().home().getLogsDir().getAbsolutePath());
    }

    @Test
    public void trailingSlashes() {
        // Three trailing slashes are still accepted; four are answered with 400.
        testApplication().rest().get("/api/hello///").expectOk().execute();
        testApplication().rest().get("/api/hello////").expectBadRequest().execute();
        // one-model is off: no GraphQL filter asks for credentials
        testApplication().rest().get("/api/graphql/v1").expectNotFound().execute();
    }

    /**
     * The lines of the request log once they hold each text: a line is written after the response.
     */
    private List<String> requestLog(String... texts) throws Exception {
        File file = new File(testApplication().testContext().home().getLogsDir(), "access-request.log");
        // Reads the whole file each round, 51 reads at most, 100 ms apart; after the last read it
        // returns the lines anyway, so the caller's asserts show what is missing.
        for (int i = 0; ; i++) {
            List<String> lines = Files.readAllLines(file.toPath());
            if (i == 50 || Arrays.stream(texts).allMatch(text -> lines.stream().anyMatch(line -> line.contains(text)))) {
                return lines;
            }
            Thread.sleep(100);
        }
    }

    private RestRequest probe() {
        return testApplication().rest().get("/api/test/probe").expectOk();
    }

    /**
     * What a request sees while it is handled.
     */
    @Component
    @Path("test/probe")
    public static class ProbeResource {
        @Autowired
        private MultiTenantService multiTenantService;
        @Autowired
        private AccessClientVersionProvider clientVersionProvider;

        @GET
        public String probe() {
            // String concatenation turns a null MDC value or tenant id into the text "null".
            return MDC.get("contextId") + "|" + multiTenantService.getTenantId() + "|" + clientVersionProvider.getAccessClientVersion();
        }
    }
}
