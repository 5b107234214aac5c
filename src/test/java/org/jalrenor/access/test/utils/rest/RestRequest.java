/*
 * A mutable, fluent description of one HTTP call, created only by RestClient's verb methods. It
 * keeps the method, URL, query parameters, headers, Authorization value, Accept types, body and
 * expected status, and each public setter returns this so calls can chain. execute() hands the
 * request back to its client, which reads these fields through the package-private getters.
 * toString is what RestClient logs when the status assertion fails.
 */
package org.jalrenor.access.test.utils.rest;

import java.util.Arrays;
import java.util.Optional;

import javax.annotation.Nonnull;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.Form;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

@SuppressWarnings("unused")
public class RestRequest {
    private final RestClient client;
    private final String method;
    private final String url;
    private final MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    private final MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
    private String authorization;
    /**
     * An empty array sends no Accept types, since the array is passed straight to the builder's
     * accept call.
     */
    private String[] accept = {};
    private Entity<?> entity;
    /**
     * Defaults to 200, so a request that never calls an expect method still asserts success.
     */
    private int expectedStatus = 200;

    RestRequest(RestClient client, String method, String url) {
        this.client = client;
        this.method = method;
        this.url = url;
    }

    String method() {
        return method;
    }

    String url() {
        return url;
    }

    public RestResponse execute() {
        return client.execute(this);
    }

    public RestRequest entity(String body, String mediaType) {
        this.entity = Entity.entity(body, mediaType);
        return this;
    }

    public <V> RestRequest entity(Entity<V> entity) {
        this.entity = entity;
        return this;
    }

    Entity<?> entity() {
        return entity;
    }

    public RestRequest basicAuth(String username, String password) {
        // Each authentication setter overwrites the previous value, so the last one called before
        // execute wins.
        this.authorization = RestClient.basicAuth(username, password);
        return this;
    }

    public RestRequest bearerAuth(String token) {
        this.authorization = RestClient.bearerAuth(token);
        return this;
    }

    public RestRequest defaultAdminAuth() {
        this.authorization = RestClient.defaultAdminAuth();
        return this;
    }

    public RestRequest noAuth() {
        // This clears any earlier setting, so the request goes out without an Authorization
        // header.
        this.authorization = null;
        return this;
    }

    String authorization() {
        return authorization;
    }

    public RestRequest accept(String... accept) {
        this.accept = accept;
        return this;
    }

    String[] accept() {
        return accept;
    }

    public RestRequest queryParam(String param, String... values) {
        // put replaces any values already stored under the same name, so calling this twice with
        // one name keeps only the second set. The same holds for header.
        queryParams.put(param, Arrays.asList(values));
        return this;
    }

    MultivaluedMap<String, String> queryParams() {
        return queryParams;
    }

    public RestRequest header(String param, String... values) {
        headers.put(param, Arrays.asList(values));
        return this;
    }

    MultivaluedMap<String, String> headers() {
        return headers;
    }

    public RestRequest expectStatus(int status) {
        this.expectedStatus = status;
        return this;
    }

    public RestRequest expectOk() {
        return expectStatus(200);
    }

    public RestRequest expectCreated() {
        return expectStatus(201);
    }

    public RestRequest expectNoContent() {
        return expectStatus(204);
    }

    public RestRequest expectBadRequest() {
        return expectStatus(400);
    }

    public RestRequest expectUnauthorized() {
        return expectStatus(401);
    }

    public RestRequest expectForbidden() {
        return expectStatus(403);
    }

    public RestRequest expectNotFound() {
        return expectStatus(404);
    }

    public RestRequest expectAnyStatus() {
        // Any non-positive value tells RestClient.validateResponse to skip the status check.
        return expectStatus(-1);
    }

    int expectedStatus() {
        return expectedStatus;
    }

    @Override
    public String toString() {
        // accept, authorization and entity may each be null, so each falls back to "<NOT-SET>"
        // rather than throwing while the failure is being logged.
        return "" + method + " " + url +
                "\nQuery params:\n" + queryParams +
                "\nHeaders:\n" + headers +
                "\n  Accept: " + Optional.ofNullable(accept).map(Arrays::toString).orElse("<NOT-SET>") +
                "\n  Authorization: " + Optional.ofNullable(authorization).orElse("<NOT-SET>") +
                "\nEntity:\n" + Optional.ofNullable(entity).map(Entity::getEntity).map(RestRequest::entityToString).orElse("<NOT-SET>");
    }

    private static String entityToString(@Nonnull Object entity) {
        // Form's own string form does not show its fields, so its field map is printed instead.
        if (entity instanceof Form) {
            return String.valueOf(((Form) entity).asMap());
        } else {
            return String.valueOf(entity);
        }
    }
}
