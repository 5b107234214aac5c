/*
 * Stand-in for the Crowd client library's REST client: JSON over HTTP to the Crowd server, signed
 * in with the application's name and password, through the proxy when one is set. It speaks the
 * protocol of org.jalrenor.standin.crowd.CrowdServerStandIn.
 */
package com.atlassian.crowd.service.client;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.Map;

public class HttpCrowdClient implements CrowdClient {
    private final ObjectMapper mapper = new ObjectMapper();
    private final ClientProperties properties;
    private final HttpClient httpClient;

    public HttpCrowdClient(ClientProperties properties) {
        this.properties = properties;
        HttpClient.Builder builder = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10));
        if (properties.getHttpProxyHost() != null && !properties.getHttpProxyHost().isBlank()) {
            builder.proxy(ProxySelector.of(new InetSocketAddress(properties.getHttpProxyHost(), properties.getHttpProxyPort())));
        }
        this.httpClient = builder.build();
    }

    @Override
    public CookieConfiguration getCookieConfiguration()
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        JsonNode config = call("GET", "/rest/config/cookie", null);
        return new CookieConfiguration(config.path("domain").asText(""), config.path("secure").asBoolean(),
                config.path("name").asText());
    }

    @Override
    public void authenticateUser(String username, String password)
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        // Both the username and the password go in the JSON body here, whereas Crowd's REST API
        // takes the username as a query parameter and the password as {"value": ...} in the body.
        call("POST", "/rest/authentication", Map.of("username", username, "password", password));
    }

    @Override
    public String authenticateSSOUser(String username, String password)
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        return call("POST", "/rest/session", Map.of("username", username, "password", password)).path("token").asText();
    }

    @Override
    public String findUsernameBySSOToken(String token)
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        return call("POST", "/rest/session/validate", Map.of("token", token)).path("name").asText();
    }

    private JsonNode call(String method, String path, Object body)
            throws OperationFailedException, ApplicationPermissionException, InvalidAuthenticationException {
        String appCreds = properties.getApplicationName() + ":" + properties.getApplicationPassword();
        try {
            // Paths here sit straight under the base URL, with any trailing slashes of the base
            // URL cut off; the Crowd REST client puts them under /rest/usermanagement/1 (such as
            // /rest/usermanagement/1/session), so this stub only talks to a server that takes
            // these shorter paths.
            HttpRequest request = HttpRequest.newBuilder(URI.create(properties.getBaseUrl().replaceAll("/+$", "") + path))
                    .timeout(Duration.ofSeconds(30))
                    .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(appCreds.getBytes(StandardCharsets.UTF_8)))
                    .header("Content-Type", "application/json")
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() :
                            HttpRequest.BodyPublishers.ofByteArray(mapper.writeValueAsBytes(body)))
                    .build();
            HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
            switch (response.statusCode() / 100 == 2 ? 200 : response.statusCode()) {
                case 200:
                    return mapper.readTree(response.body().isEmpty() ? "{}" : response.body());
                case 400:
                case 404:
                    throw new InvalidAuthenticationException(response.body());
                case 401:
                case 403:
                    throw new ApplicationPermissionException("Crowd refused the application " + properties.getApplicationName());
                default:
                    throw new OperationFailedException("Crowd answered " + response.statusCode() + ": " + response.body());
            }
        } catch (IOException e) {
            throw new OperationFailedException("Could not reach Crowd at " + properties.getBaseUrl() + ": " + e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OperationFailedException("Interrupted");
        }
    }
}
