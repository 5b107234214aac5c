/*
 * Records the caller's client version from the request headers before the rest of the chain runs,
 * then buffers the response body so it can be read after handling. After the chain, the buffered
 * body is copied to the real response in a finally block. PRIORITY equals the @Priority value.
 */
package org.jalrenor.access.filter;

import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.logging.log4j.util.Strings;
import org.jalrenor.access.common.AccessClientVersionProvider;
import org.jalrenor.access.common.rpc.Configuration;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingResponseWrapper;

@Priority(Integer.MIN_VALUE + 15)
@Component
public class VersionRequestCapture extends OncePerRequestFilter {

    static final int PRIORITY = Integer.MIN_VALUE + 15;

    private AccessClientVersionProvider accessClientVersionProvider;
    @Autowired
    public VersionRequestCapture(AccessClientVersionProvider accessClientVersionProvider) {
        this.accessClientVersionProvider = accessClientVersionProvider;
    }

    @Override
    protected void doFilterInternal(HttpServletRequest request, HttpServletResponse response, FilterChain filterChain) throws ServletException, IOException {
        // The version is saved before the chain, so handlers further down can read it from the
        // provider.
        saveVersion(request);

        // Wrap the response to allow reading the body
        ContentCachingResponseWrapper responseWrapper = new ContentCachingResponseWrapper(response);
        try {
            // Downstream code writes into the wrapper's buffer, not directly to the client.
            filterChain.doFilter(request, responseWrapper);
        } finally {
            // Without this copy the buffered body would never reach the client; running it in
            // finally sends whatever was written even when the chain throws.
            responseWrapper.copyBodyToResponse();
        }
    }

    /**
     * Save the version from the request header
     */
    private void saveVersion(HttpServletRequest request) {
        String finalVersionStr;
        // The access client version header wins when it is non-blank. Otherwise User-Agent is
        // used, and it may be null.
        if (Strings.isNotBlank(request.getHeader(Configuration.JF_ACCESS_CLIENT_VERSION_KEY.getHeaderName()))) {
            // The header is read a second time here rather than reusing the value checked above.
            finalVersionStr = request.getHeader(Configuration.JF_ACCESS_CLIENT_VERSION_KEY.getHeaderName());
        } else {
            finalVersionStr = request.getHeader(Configuration.USER_AGENT_KEY.getHeaderName());
        }
        // Receives null when neither header is present.
        accessClientVersionProvider.setAccessClientVersionFromHeader(finalVersionStr);
    }
}
