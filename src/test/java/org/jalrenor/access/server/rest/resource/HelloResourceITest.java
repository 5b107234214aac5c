/*
 * Calls the unsecured hello endpoint without credentials and checks that the plain text body
 * equals the fixed greeting.
 */
package org.jalrenor.access.server.rest.resource;

import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestResponse;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;

public class HelloResourceITest extends AccessITestBase {

    @Test
    public void sayHello() throws Exception {
        RestResponse response = testApplication().rest().get("/api/hello").execute();
        assertEquals(response.bodyAsString(), "Hello world!");
    }

}
