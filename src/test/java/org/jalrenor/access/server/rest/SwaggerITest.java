/*
 * Fetches the generated API description as JSON and checks its base path, schemes, info block and
 * the exact set of documented paths with their HTTP methods. assertIncludedPaths must run before
 * assertNoUnexpectedPaths: each assertPathIncluded call records its path under a marker key inside
 * the parsed paths map itself, and the second pass fails on any other path key not so recorded. A
 * new endpoint therefore needs an assertPathIncluded line here or the test fails.
 */
package org.jalrenor.access.server.rest;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestResponse;
import org.jalrenor.access.util.JsonUtils;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.fail;

public class SwaggerITest extends AccessITestBase {

    @Test
    public void testSwaggerInformation() throws Exception {
        RestResponse response = testApplication().rest().get("/api/swagger.json").execute();

        Map swaggerData = JsonUtils.readValue(response.body(), Map.class);
        // Any assertion error is caught so the raw response body can be printed before it is
        // rethrown, which shows the whole document when a check fails.
        try {
            assertEquals(swaggerData.get("basePath"), "/api");
            assertEquals(swaggerData.get("schemes"), Arrays.asList("http", "https"));

            Map info = (Map) swaggerData.get("info");
            assertInfo(info);

            Map paths = (Map) swaggerData.get("paths");
            assertPaths(paths);
        } catch (Throwable e) {
            System.out.println(response.bodyAsString());
            throw e;
        }
    }

    private void assertInfo(Map info) {
        assertEquals(info.get("version"), "v1");
        assertEquals(info.get("title"), "JFrog Access Server");
    }

    private void assertPaths(Map paths) {
        assertIncludedPaths(paths);
        assertNoUnexpectedPaths(paths);
    }

    private void assertIncludedPaths(Map paths) {
        assertPathIncluded(paths, "/v1/oauth/token", "get", "post");
        assertPathIncluded(paths, "/v1/oauth/token/{token_id}", "delete", "head");
        assertPathIncluded(paths, "/v1/oauth/token/revoke", "post");
        assertPathIncluded(paths, "/v1/cert/root", "get");

        assertPathIncluded(paths, "/v1/system/backup/export", "post");
        assertPathIncluded(paths, "/v1/system/backup/import", "post");
        assertPathIncluded(paths, "/v1/system/ping", "get");
    }

    @SuppressWarnings("unchecked")
    private void assertPathIncluded(Map paths, String path, String... methods) {
        Map pathData = (Map) paths.get(path);
        if (pathData == null) {
            fail("Path '" + path + "' is expected to be documented. ");
        }

        Set<String> documentedMethods = pathData.keySet();
        Stream.of(methods).filter(m -> !documentedMethods.contains(m)).findFirst()
                .ifPresent(m -> fail("HTTP method '" + m + "' is expected to be documented for path '" + path + "'."));
        documentedMethods.stream().filter(m -> !Arrays.asList(methods).contains(m)).findFirst()
                .ifPresent(m -> fail("HTTP method '" + m + "' is NOT expected to be documented for path '" + path + "'."));

        // add the path to the list of expected paths
        addExpectedPath(paths, path);
    }

    @SuppressWarnings("unchecked")
    private void addExpectedPath(Map paths, String path) {
        // The marker list lives in the same map as the real paths and is created lazily when the
        // first path is recorded.
        List<String> expectedPaths = (List<String>) paths.get("__expected_paths__");
        if (expectedPaths == null) {
            expectedPaths = Lists.newArrayList();
            paths.put("__expected_paths__", expectedPaths);
        }
        expectedPaths.add(path);
    }

    @SuppressWarnings("unchecked")
    private void assertNoUnexpectedPaths(Map paths) {
        // The marker key is filtered out so it is not itself reported; the first path key missing
        // from the recorded list fails the test.
        List<String> expectedPaths = (List<String>) paths.get("__expected_paths__");
        paths.keySet().stream()
                .filter(key -> !"__expected_paths__".equals(key))
                .filter(key -> !expectedPaths.contains(key))
                .findFirst()
                .ifPresent(p -> fail("Path '" + p + "' is not expected to be documented."));
    }
}
