/*
 * Static helpers that read client details from a servlet request.
 */
package org.jalrenor.access.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import jakarta.servlet.http.HttpServletRequest;

public class HttpUtils {

    private HttpUtils() {
    }

    public static String getRemoteAddress(HttpServletRequest request) {
        List<String> headerValues = getHeaderValues(request, "X-Forwarded-For");
        if (headerValues != null && !headerValues.isEmpty()) {
            String firstValue = headerValues.get(0);
            return firstValue.split(",")[0];
        } else {
            return request.getRemoteAddr();
        }
    }

    public static List<String> getHeaderValues(HttpServletRequest request, String name) {
        Enumeration<String> headerValues = request.getHeaders(name);
        // The servlet API lets getHeaders return null when the container forbids header access.
        if (headerValues == null) {
            return null;
        }
        return Collections.list(headerValues);
    }
}
