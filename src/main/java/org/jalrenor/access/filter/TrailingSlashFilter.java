package org.jalrenor.access.filter;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.jspecify.annotations.NonNull;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

/**
 * Runs first in the filter chain. Rejects request URIs with more than MAX_TRAILING_SLASHES trailing slashes
 * and strips the trailing slashes of the others.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class TrailingSlashFilter extends OncePerRequestFilter {

    /**
     * Example: "/api/x///" (3 slashes) becomes "/api/x", while "/api/x////" (4 slashes) is
     * rejected with 400.
     */
    private static final int MAX_TRAILING_SLASHES = 3;

    @Override
    protected void doFilterInternal(HttpServletRequest request, @NonNull HttpServletResponse response, @NonNull FilterChain chain)
            throws ServletException, IOException {
        String uri = request.getRequestURI();
        int trailingSlashCount = countTrailingSlashes(uri);

        // -1 means more than MAX_TRAILING_SLASHES. The request stops here and the chain is not
        // called.
        if (trailingSlashCount < 0) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Too many trailing slashes in request URI");
            return;
        }
        // With no trailing slashes the request passes through unwrapped.
        if (trailingSlashCount > 0) {
            // Wrap the request to normalize URIs to what will actually be matched by the Spring handler
            chain.doFilter(new TrailingSlashRequestWrapper(request, trailingSlashCount), response);
        } else {
            chain.doFilter(request, response);
        }
    }

    /**
     * Counts trailing '/' characters from the end of the given URI.
     * Returns the count if <= MAX_TRAILING_SLASHES, or -1 if more than MAX_TRAILING_SLASHES consecutive trailing slashes are found.
     */
    private static int countTrailingSlashes(String path) {
        // A null, "" or "/" path counts as having no trailing slashes, so the root path is left as
        // is.
        if (path == null || path.length() <= 1) {
            return 0;
        }
        int count = 0;
        // Start from the end, but skip index 0 since removing all slashes wouldn't make sense
        for (int i = path.length() - 1; i > 0 && path.charAt(i) == '/'; i--) {
            // Example: "///" counts 2 and strips to "/", because index 0 is never counted.
            count++;
            if (count > MAX_TRAILING_SLASHES) {
                return -1;
            }
        }
        return count;
    }

    /**
     * count must come from countTrailingSlashes on this same string. A larger count would cut
     * characters that are not slashes.
     */
    private static String stripTrailingSlashes(String path, int count) {
        if (path == null || count <= 0) {
            return path;
        }
        return path.substring(0, path.length() - count);
    }

    /**
     * Wraps a request to override getRequestURI(), getRequestURL() and getPathInfo()
     * with trailing slashes already removed, so that downstream components see the clean URI.
     */
    private static class TrailingSlashRequestWrapper extends HttpServletRequestWrapper {

        private final String normalizedUri;
        private final String normalizedPathInfo;

        TrailingSlashRequestWrapper(HttpServletRequest request, int uriTrailingSlashCount) {
            super(request);
            this.normalizedUri = stripTrailingSlashes(request.getRequestURI(), uriTrailingSlashCount);

            // Also normalize pathInfo which is derived from requestURI minus contextPath and servletPath.
            // Its trailing slash count may differ from uriTrailingSlashCount, so compute separately.
            String pathInfo = request.getPathInfo();
            // pathInfo may be null, which gives 0. A result of 0 or -1 leaves pathInfo unchanged.
            int pathInfoSlashCount = countTrailingSlashes(pathInfo);
            this.normalizedPathInfo = pathInfoSlashCount > 0
                    ? stripTrailingSlashes(pathInfo, pathInfoSlashCount)
                    : pathInfo;
        }

        @Override
        public String getRequestURI() {
            return normalizedUri;
        }

        @Override
        public String getPathInfo() {
            return normalizedPathInfo;
        }

        @Override
        public StringBuffer getRequestURL() {
            // Reconstruct from the wrapped request's URL, stripping its own trailing slashes
            StringBuffer url = super.getRequestURL();
            String urlStr = url.toString();
            // The "//" after the scheme is never at the end, so only the path's trailing slashes
            // are counted. A count of 0 or -1 returns the wrapped request's buffer itself.
            // Otherwise a new buffer is returned.
            int count = countTrailingSlashes(urlStr);
            if (count <= 0) {
                return url;
            }
            return new StringBuffer(urlStr.substring(0, urlStr.length() - count));
        }
    }
}
