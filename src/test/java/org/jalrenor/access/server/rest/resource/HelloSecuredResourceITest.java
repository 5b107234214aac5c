/*
 * Checks the secured hello endpoint: no credentials and a wrong password are both answered with
 * 401, the admin account with its password gets the secured greeting, and a successful login sets
 * no cookie. The tests depend on the running application having an admin user whose password is
 * password.
 */
package org.jalrenor.access.server.rest.resource;

import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestResponse;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;

public class HelloSecuredResourceITest extends AccessITestBase {

    @Test
    public void sayHelloNoCredentials() throws Exception {
        testApplication()
                .rest()
                .get("/api/secured/hello")
                .expectUnauthorized()
                .execute();
    }

    @Test
    public void sayHelloWrongCredentials() throws Exception {
        testApplication()
                .rest()
                .get("/api/secured/hello")
                .basicAuth("admin", "wrong_password")
                .expectUnauthorized()
                .execute();
    }

    @Test
    public void sayHelloAdminCredentials() throws Exception {
        RestResponse response = testApplication()
                .rest()
                .get("/api/secured/hello")
                .basicAuth("admin", "password")
                .execute();
        assertEquals(response.bodyAsString(), "Hello secured world!");
    }

    @Test
    public void statelessAuthentication() throws Exception {
        RestResponse response = testApplication()
                .rest()
                .get("/api/secured/hello")
                .basicAuth("admin", "password")
                .execute();
        // A Set-Cookie header here would mean the login created a server session; authentication
        // must stay per request.
        assertFalse(response.headers().containsKey("Set-Cookie"),
                "No cookie (e.g., JSESSIONID) expected as part of the authentication");
    }

}
