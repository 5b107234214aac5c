/*
 * Minimal JAX-RS test client. Its verb methods create a RestRequest bound to this client and to a
 * joined URL; the caller configures the request fluently, and RestRequest.execute() calls back
 * into execute(RestRequest). That method builds a fresh Client for the one call, applies query
 * parameters, headers, Accept and Authorization, sends the entity if there is one, and copies the
 * reply into a RestResponse. It then asserts the expected status. The static helpers build the
 * Authorization header values that RestRequest stores.
 */
package org.jalrenor.access.test.utils.rest;

import com.google.common.collect.Lists;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import jakarta.ws.rs.client.Client;
import jakarta.ws.rs.client.ClientBuilder;
import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.client.Invocation;
import jakarta.ws.rs.client.WebTarget;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;
import jakarta.ws.rs.core.Response;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.Assert;

public class RestClient {
    private static final Logger log = LoggerFactory.getLogger(RestClient.class);

    private final String baseUrl;
    /**
     * When this is null, requests use the default JAX-RS client with no custom SSL setup.
     */
    private final Certificate rootCertificate;

    public RestClient(@Nonnull String baseUrl, @Nullable Certificate rootCertificate) {
        this.baseUrl = baseUrl;
        this.rootCertificate = rootCertificate;
    }

    public RestRequest get(String path) {
        return new RestRequest(this, "GET", url(path));
    }

    public RestRequest head(String path) {
        return new RestRequest(this, "HEAD", url(path));
    }

    public RestRequest post(String path) {
        return new RestRequest(this, "POST", url(path));
    }

    public RestRequest put(String path) {
        return new RestRequest(this, "PUT", url(path));
    }

    public RestRequest delete(String path) {
        return new RestRequest(this, "DELETE", url(path));
    }

    private String url(String path) {
        // Exactly one slash separates the two parts, whatever slashes they carry. For example,
        // base "srv/" with path "/api" and base "srv" with path "api" both give "srv/api".
        return StringUtils.removeEnd(baseUrl, "/") + "/" + StringUtils.removeStart(path, "/");
    }

    /**
     * A new Client is built and closed for every request; the finally block closes it even when
     * sending the request or the status assertion throws.
     */
    RestResponse execute(RestRequest request) {
        Client client = createClient();
        try {
            WebTarget requestTarget = client.target(request.url());
            // Query parameters must go on the WebTarget before request() is called, because the
            // Invocation.Builder has no way to add them.
            requestTarget = configureRequest(request, requestTarget);

            Invocation.Builder requestBuilder = requestTarget.request();
            requestBuilder = configureRequest(request, requestBuilder);

            RestResponse response = execute(request, requestBuilder);

            validateResponse(request, response);
            return response;

        } finally {
            client.close();
        }
    }

    private Client createClient() {
        ClientBuilder clientBuilder = ClientBuilder.newBuilder();
        // Only the given root certificate is trusted, and host names are not checked. This lets
        // the client reach a server whose certificate chains to that root, whatever host name the
        // URL uses.
        if (rootCertificate != null) {
            // Support SSL via the rootCertificate. Use it as a trusted cert and disable hostname verification.
            clientBuilder
                    .hostnameVerifier((s, sslSession) -> true)
                    .sslContext(createSslContext());
        }

        return clientBuilder.build();
    }

    private SSLContext createSslContext() {
        try {
            char[] keyStorePass = "password".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            // Loading with a null stream creates an empty, in-memory store. The store then holds
            // only the root certificate as a trusted entry and no private key, so the key managers
            // have no client key to present.
            keyStore.load(null, keyStorePass);
            keyStore.setCertificateEntry("server", rootCertificate);

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagerFactory.init(keyStore, keyStorePass);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

            return sslContext;
        } catch (Exception e) {
            throw new RuntimeException("Failed to initialize SSL context for the test client.", e);
        }
    }

    private WebTarget configureRequest(RestRequest request, WebTarget requestTarget) {
        Set<Map.Entry<String, List<String>>> queryParamsEntrySet = request.queryParams().entrySet();
        for (Map.Entry<String, List<String>> entry : queryParamsEntrySet) {
            // WebTarget.queryParam returns a new target instead of changing this one, so the
            // result must be reassigned. Each list of values becomes repeated parameters of the
            // same name.
            requestTarget = requestTarget.queryParam(entry.getKey(), entry.getValue().toArray());
        }
        return requestTarget;
    }

    private Invocation.Builder configureRequest(RestRequest request, Invocation.Builder requestBuilder) {
        // Special workaround for passing List<String> where a List<Object> is likely to be valid.
        // The requestBuilder does not like passing the same object type like the one that is expecting.
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>(request.headers().size());
        request.headers().forEach((name, values) -> {
            List<Object> objValues = Lists.newArrayList(values);
            headers.put(name, objValues);
        });
        requestBuilder = requestBuilder.headers(headers)
                .accept(request.accept());

        if (request.authorization() != null) {
            // This is added after the custom headers. If the caller also set an Authorization
            // header, it is sent too.
            requestBuilder = requestBuilder.header("Authorization", request.authorization());
        }


        return requestBuilder;
    }

    private void validateResponse(RestRequest request, RestResponse response) {
        try {
            // A non-positive expected status, such as the -1 from expectAnyStatus, turns the check
            // off.
            if (request.expectedStatus() > 0) {
                Assert.assertEquals(response.status(), request.expectedStatus());
            }
        } catch (AssertionError e) {
            // The full request and response are logged before the assertion error is rethrown, so
            // a failed test shows what was sent and received.
            log.info("Assertion failed for request:\n{}\nResponse:\n{}", request, response);
            throw e;
        }
    }

    private RestResponse execute(RestRequest request, Invocation.Builder requestBuilder) {

        Response response;

        Entity<?> entity = request.entity();
        // Verbs without a body, such as GET and DELETE, take the method call that has no entity
        // argument.
        if (entity != null) {
            response = requestBuilder.method(request.method(), entity);
        } else {
            response = requestBuilder.method(request.method());
        }

        return buildRestResponse(response);
    }

    private RestResponse buildRestResponse(Response response) {
        try {
            return RestResponse.status(response.getStatus())
                    .headers(response.getStringHeaders())
                    .mediaType(response.getMediaType())
                    .body(response.readEntity(byte[].class));
        } finally {
            response.close();
        }
    }

    /**
     * Builds a Basic header value from "username:password" encoded as UTF-8 and Base64. A null on
     * one side leaves that side empty: ("a", null) encodes "a:" and (null, "b") encodes ":b". If
     * both are null, it returns null, and no Authorization header is sent.
     */
    public static String basicAuth(String username, String password) {
        String creds = null;
        if (username != null) {
            creds = username + ":";
        }
        if (password != null) {
            creds = creds == null ?
                    ":" + password :
                    creds + password;
        }

        String authorization = null;
        if (creds != null) {
            authorization = "Basic " + Base64.getEncoder().encodeToString(creds.getBytes(Charsets.UTF_8));
        }

        return authorization;
    }

    public static String defaultAdminAuth() {
        return basicAuth("admin", "password");
    }

    /**
     * A null token gives null, which RestClient reads as "send no Authorization header".
     */
    public static String bearerAuth(String token) {
        String authorization = null;
        if (token != null) {
            authorization = "Bearer " + token;
        }

        return authorization;
    }
}
