/*
 * Stand-in for the maker's HTTP client library (org.jalrenor.client5.http), which no registry serves.
 * The description of one HTTP request: method, URL (absolute, or a path sent to a base URL), headers
 * in the order they were added, and an optional text body with its charset.
 */
package org.jalrenor.client5.http;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class RestRequest {
    private final String method;
    private final String url;
    private final List<Map.Entry<String, String>> headers;
    private final String body;
    private final Charset charset;

    private RestRequest(Builder builder) {
        this.method = builder.method;
        this.url = builder.url;
        this.headers = List.copyOf(builder.headers);
        this.body = builder.body;
        this.charset = builder.charset;
    }

    public static Builder request(String method, String url) {
        return new Builder(method, url);
    }

    public static Builder get(String url) {
        return request("GET", url);
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public List<Map.Entry<String, String>> getHeaders() {
        return headers;
    }

    /**
     * The body, or null when the request has none.
     */
    public String getBody() {
        return body;
    }

    public Charset getCharset() {
        return charset;
    }

    public static final class Builder {
        private final String method;
        private final String url;
        private final List<Map.Entry<String, String>> headers = new ArrayList<>();
        private String body;
        private Charset charset;

        private Builder(String method, String url) {
            this.method = method;
            this.url = url;
        }

        public Builder body(String body, Charset charset) {
            this.body = body;
            this.charset = charset;
            return this;
        }

        public Builder header(String name, String value) {
            headers.add(Map.entry(name, value));
            return this;
        }

        public RestRequest build() {
            return new RestRequest(this);
        }
    }
}
