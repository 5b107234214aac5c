/*
 * Converts a Spring RequestEntity into a RestRequest with the same method, URL and headers. When a
 * body is present, it is added as a UTF-8 form-urlencoded string.
 */
package org.jalrenor.access.oauth;

import java.util.List;

import kotlin.text.Charsets;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.apache.hc.core5.net.WWWFormCodec;
import org.jalrenor.client5.http.RestRequest;
import org.springframework.http.RequestEntity;
import org.springframework.util.Assert;
import org.springframework.util.MultiValueMap;

public class RestConvertor {

    private RestConvertor() {
        // Avoid instantiation
    }

    /**
     * Requires a non-null entity; a non-null body must be a MultiValueMap, otherwise the cast
     * throws ClassCastException.
     */
    public static RestRequest toRestRequest(RequestEntity<?> requestEntity) {
        Assert.notNull(requestEntity, "requestEntity cannot be null");

        RestRequest.Builder requestBuilder = RestRequest.request(requestEntity.getMethod().name(),
                requestEntity.getUrl().toString());

        // The body is set only when one is present, so a request without a body, such as a GET,
        // carries none.
        if (requestEntity.getBody() != null) {
            String requestBody = getRequestBody((MultiValueMap<String, String>) requestEntity.getBody());
            requestBuilder.body(requestBody, Charsets.UTF_8);
        }

        // Each header value is added on its own, so a header with several values is repeated
        // rather than joined.
        requestEntity.getHeaders().forEach((name, value) -> value.forEach(v -> requestBuilder.header(name, v)));
        return requestBuilder.build();
    }

    private static String getRequestBody(MultiValueMap<String, String> body) {
        // Flattens multi-valued entries into one pair per value; for example, {scope=[a,b],
        // grant_type=[code]} gives scope=a, scope=b, grant_type=code, in map iteration order.
        List<? extends NameValuePair> nameValuePairs = body.entrySet()
                .stream()
                .flatMap(entry -> entry
                        .getValue()
                        .stream()
                        .map(value -> new BasicNameValuePair(entry.getKey(), value)))
                .toList();

        // Encodes names and values and joins the pairs with '&', for example
        // "scope=a&scope=b&grant_type=code".
        return WWWFormCodec.format(nameValuePairs, Charsets.UTF_8);
    }
}
