/*
 * Checks, as an integration test, that a GET to /api/coffee through the shared test application's
 * REST client answers with HTTP status 418.
 */
package org.jalrenor.access.server.rest.resource;

import org.jalrenor.access.test.AccessITestBase;
import org.springframework.http.HttpStatus;
import org.testng.annotations.Test;

public class TeapotResourceITest extends AccessITestBase {

    @Test
    public void brewCoffee() throws Exception {
        testApplication().rest()
                .get("/api/coffee")
                .expectStatus(HttpStatus.I_AM_A_TEAPOT.value())
                .execute();
    }
}
