package org.jalrenor.access.server.service.auth.crowd;

/**
 * The HTTP proxy to Crowd (platform setting {@code crowd.proxy.setting}).
 */
public record CrowdProxySetting(String host, int port) {
}
