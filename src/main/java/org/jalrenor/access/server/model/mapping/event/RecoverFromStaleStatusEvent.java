package org.jalrenor.access.server.model.mapping.event;

/**
 * Published when the server has recovered from a stale status.
 */
public record RecoverFromStaleStatusEvent() {
}
