/*
 * Integration tests that call the monitoring endpoints of the running test application with the
 * default admin Authorization header. Each test parses the JSON body into a raw Map with JsonUtils
 * and asserts on top-level keys or nested status values. The tests share only the application
 * returned by testApplication(), and none depends on another's calls.
 */
package org.jalrenor.access.server.rest.resource.actuator;

import java.util.Map;

import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestClient;
import org.jalrenor.access.test.utils.rest.RestResponse;
import org.jalrenor.access.util.JsonUtils;
import org.testng.Assert;
import org.testng.annotations.Test;

public class ActuatorEndpointsITest extends AccessITestBase {

    @Test
    public void testHealthEndpoint() {
        // No expected status is set on the request, so a failed call shows up as missing keys or a
        // parse error in the assertions below.
        RestResponse response = testApplication().rest()
                .get("/system/monitor/health")
                .header("Authorization", RestClient.defaultAdminAuth())
                .execute();
        Map responseData = JsonUtils.readValue(response.body(), Map.class);

        // Component health is nested one level down; if "db" or "diskSpace" is absent the cast
        // yields null and get() throws NullPointerException, so the test fails without an
        // assertion message.
        Assert.assertEquals(responseData.get("status"), "UP");
        Assert.assertEquals(((Map)responseData.get("db")).get("status"), "UP");
        Assert.assertEquals(((Map)responseData.get("diskSpace")).get("status"), "UP");
    }

    @Test
    public void testMetricsEndpoint() {
        RestResponse response = testApplication().rest()
                .get("/system/monitor/metrics")
                .header("Authorization", RestClient.defaultAdminAuth())
                .execute();
        Map responseData = JsonUtils.readValue(response.body(), Map.class);

        // Metric names are flat dotted keys of one map, not nested maps, and only their presence
        // is checked, never their values.
        String[] keys = new String[] {
                "mem",
                "mem.free",
                "processors",
                "instance.uptime",
                "uptime",
                "systemload.average",
                "heap.committed",
                "heap.init",
                "heap.used",
                "heap",
                "nonheap.committed",
                "nonheap.init",
                "nonheap.used",
                "nonheap",
                "threads.peak",
                "threads.daemon",
                "threads.totalStarted",
                "threads",
                "classes",
                "classes.loaded",
                "classes.unloaded",
                "gc.ps_scavenge.count",
                "gc.ps_scavenge.time",
                "gc.ps_marksweep.count",
                "gc.ps_marksweep.time",
                "httpsessions.max",
                "httpsessions.active",
                "datasource.primary.active",
                "datasource.primary.usage",
        };
        // Stops at the first missing key and names it in the failure message.
        for(String key: keys) {
            Assert.assertTrue(responseData.containsKey(key), "Key: '" + key + "' was not found");
        }
    }

    @Test
    public void testInfoEndpoint() {
        RestResponse response = testApplication().rest()
                .get("/system/info")
                .header("Authorization", RestClient.defaultAdminAuth())
                .execute();
        Map responseData = JsonUtils.readValue(response.body(), Map.class);

        // Presence is asserted before the cast so that a missing "version" gives a named failure
        // instead of a NullPointerException on the next lines.
        Assert.assertTrue(responseData.containsKey("version"), "Key: 'version' was not found");
        Map versionData = (Map) responseData.get("version");
        Assert.assertTrue(versionData.containsKey("name"), "Key: 'version.name' was not found");
        Assert.assertTrue(versionData.containsKey("revision"), "Key: 'version.revision' was not found");
    }

    @Test
    public void testJmxEndpoint() {
        RestResponse response = testApplication().rest()
                .get("/system/monitor/jmx")
                .header("Authorization", RestClient.defaultAdminAuth())
                .execute();
        Map responseData = JsonUtils.readValue(response.body(), Map.class);

        // Only the four top-level keys of the JMX reply are checked; the contents of "value" are
        // not inspected.
        Assert.assertTrue(responseData.containsKey("request"), "Key: 'request' was not found");
        Assert.assertTrue(responseData.containsKey("value"), "Key: 'value' was not found");
        Assert.assertTrue(responseData.containsKey("timestamp"), "Key: 'timestamp' was not found");
        Assert.assertTrue(responseData.containsKey("status"), "Key: 'status' was not found");
    }
}
