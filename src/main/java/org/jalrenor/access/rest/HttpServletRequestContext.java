/*
 * Adapts a servlet request to HttpRequestContext. Remote address and header values are delegated
 * to HttpService together with the wrapped request, while scheme, content length and protocol are
 * read from the request directly.
 */
package org.jalrenor.access.rest;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import jakarta.servlet.http.HttpServletRequest;

import org.jalrenor.access.server.rest.HttpRequestContext;
import org.jalrenor.access.server.service.http.HttpService;

class HttpServletRequestContext implements HttpRequestContext {

    private final HttpServletRequest httpServletRequest;
    private final HttpService httpService;

    HttpServletRequestContext(HttpServletRequest httpServletRequest, HttpService httpService) {
        this.httpServletRequest = httpServletRequest;
        this.httpService = httpService;
    }

    @Override
    public String getRemoteAddress() {
        // Resolution is left entirely to HttpService; this class passes the wrapped request and
        // adds no logic of its own.
        return httpService.getRemoteAddress(httpServletRequest);
    }

    @Override
    @Nullable
    public List<String> getHeaderValues(String name) {
        return httpService.getHeaderValues(httpServletRequest, name);
    }

    @Override
    @Nonnull
    public String getScheme() {
        return httpServletRequest.getScheme();
    }

    @Override
    public long getContentLength() {
        // The servlet API returns -1 here when the content length is not known.
        return httpServletRequest.getContentLengthLong();
    }

    @Override
    @Nonnull
    public String getProtocol() {
        return httpServletRequest.getProtocol();
    }
}
