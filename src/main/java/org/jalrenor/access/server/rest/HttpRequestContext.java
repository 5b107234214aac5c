package org.jalrenor.access.server.rest;

import java.util.List;

/**
 * The parts of the current HTTP request that resources read.
 */
public interface HttpRequestContext {
    String getRemoteAddress();

    List<String> getHeaderValues(String name);

    String getScheme();

    long getContentLength();

    String getProtocol();
}
