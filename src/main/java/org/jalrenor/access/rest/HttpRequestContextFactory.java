/*
 * An HK2 factory that hands out an HttpRequestContext wrapping the injected servlet request and
 * HttpService. Each provide call builds a new HttpServletRequestContext around the same two
 * objects, and dispose releases nothing because the wrapper holds no resources of its own.
 */
package org.jalrenor.access.rest;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;

import org.glassfish.hk2.api.Factory;
import org.jalrenor.access.server.rest.HttpRequestContext;
import org.jalrenor.access.server.service.http.HttpService;

public class HttpRequestContextFactory implements Factory<HttpRequestContext> {

    private final HttpServletRequest httpServletRequest;
    private HttpService httpService;

    @Inject
    public HttpRequestContextFactory(HttpServletRequest httpServletRequest, HttpService httpService) {
        this.httpServletRequest = httpServletRequest;
        this.httpService = httpService;
    }

    @Override
    public HttpRequestContext provide() {
        return new HttpServletRequestContext(httpServletRequest, httpService);
    }

    @Override
    public void dispose(HttpRequestContext httpRequestContext) {
        //Nothing to dispose
    }
}
