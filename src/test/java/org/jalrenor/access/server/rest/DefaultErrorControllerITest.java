/*
 * Requests a path the server does not map and checks that the 404 comes back as a JSON body
 * holding an errors list with exactly one entry, whose code and message fields are compared to
 * fixed strings.
 */
package org.jalrenor.access.server.rest;

import java.util.List;
import java.util.Map;

import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestResponse;
import org.jalrenor.access.util.JsonUtils;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotNull;

public class DefaultErrorControllerITest extends AccessITestBase {

    @Test
    public void testDefaultNotFoundError() throws Exception {
        RestResponse response = testApplication().rest().get("/non_existing_link").expectNotFound().execute();

        // The body is parsed as a plain map, so the nested list and map types come only from the
        // unchecked declaration.
        Map<String, List<Map<String, String>>> errorData = JsonUtils.readValue(response.body(), Map.class);
        assertNotNull(errorData);
        assertFalse(errorData.isEmpty());

        List<Map<String, String>> errors = errorData.get("errors");
        assertEquals(errors.size(), 1);

        Map<String, String> error = errors.get(0);
        assertEquals(error.get("code"), "NOT_FOUND");
        assertEquals(error.get("message"), "HTTP 404 Not Found");
    }

}
