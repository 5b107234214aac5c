package org.jalrenor.access.server.service.communication;

import java.io.IOException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.RetryOptions;
import org.jalrenor.common.Retryable;
import org.springframework.stereotype.Component;

/**
 * Makes REST calls to outside servers (the OAuth providers) through the JVM's proxy settings
 * ({@code http(s).proxyHost}, {@code http(s).proxyPort}, {@code http.nonProxyHosts}). A call is a
 * {@link Retryable}: a network failure or a status other than 2xx is a {@link RetryException}, the
 * latter with a message ending in {@code Status code: NNN}.
 */
@Slf4j
@Component
public class ProxiedRestCommunicationHandler {
    private static final Set<String> RESTRICTED_HEADERS = Set.of("connection", "content-length", "expect", "host", "upgrade");
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    private static final RetryOptions DEFAULT_RETRY_OPTIONS = RetryOptions.builder()
            .maxAttempts(3)
            .delay(Duration.ofMillis(200))
            .backoffMultiplier(2)
            .build();

    private final HttpClient httpClient = HttpClient.newBuilder()
            .proxy(ProxySelector.getDefault())
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * @param request the request; its URL is either absolute or a path under {@code url}
     * @param url     the server the request goes to
     */
    public Retryable<RestResponse> getCallRestOnServerFunction(RestRequest request, String url) {
        URI target = resolveTarget(request.getUrl(), url);
        return () -> call(request, target);
    }

    public RetryOptions getDefaultRetryOptions() {
        return DEFAULT_RETRY_OPTIONS;
    }

    private RestResponse call(RestRequest request, URI target) throws RetryException {
        HttpRequest.BodyPublisher body = request.getBody() == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(request.getBody(),
                request.getCharset() == null ? StandardCharsets.UTF_8 : request.getCharset());
        HttpRequest.Builder builder = HttpRequest.newBuilder(target)
                .timeout(REQUEST_TIMEOUT)
                .method(request.getMethod(), body);
        request.getHeaders().stream()
                // The client sets these itself and refuses them as request headers
                .filter(header -> !RESTRICTED_HEADERS.contains(header.getKey().toLowerCase(Locale.ROOT)))
                .forEach(header -> builder.header(header.getKey(), header.getValue()));
        HttpResponse<String> response;
        try {
            response = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofString());
        } catch (IOException e) {
            throw new RetryException(request.getMethod() + " " + target + " failed: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while calling " + target, e);
        }
        int status = response.statusCode();
        if (status < 200 || status >= 300) {
            log.debug("{} {} answered {}: {}", request.getMethod(), target, status, response.body());
            throw new RetryException(request.getMethod() + " " + target + " failed. Status code: " + status);
        }
        return new RestResponse(status, response.body());
    }

    private static URI resolveTarget(String requestUrl, String url) {
        URI requestUri = URI.create(requestUrl);
        if (requestUri.isAbsolute() || url == null) {
            return requestUri;
        }
        String base = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        return URI.create(base + (requestUrl.startsWith("/") ? requestUrl : "/" + requestUrl));
    }
}
