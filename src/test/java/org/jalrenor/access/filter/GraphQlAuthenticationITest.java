package org.jalrenor.access.filter;

import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestClient;
import org.testng.annotations.Test;

/**
 * With one-model on, GraphQL requests must carry credentials; nothing in this program serves
 * /graphql/ itself, so an authenticated request ends in 404.
 */
public class GraphQlAuthenticationITest extends AccessITestBase {

    @Override
    protected boolean isStartTestApplicationForClass() {
        return false;
    }

    @Test
    public void graphQlRequestsNeedCredentials() {
        System.setProperty("jfrog.access.onemodel.enabled", "true");
        try {
            RestClient rest = startAccessApplication().rest();
            rest.get("/api/graphql/v1").expectUnauthorized().execute();
            rest.get("/api/graphql/v1").basicAuth("admin", "wrong").expectUnauthorized().execute();
            rest.get("/api/graphql/v1").defaultAdminAuth().expectNotFound().execute();
        } finally {
            System.clearProperty("jfrog.access.onemodel.enabled");
        }
    }
}
