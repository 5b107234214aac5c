package org.jalrenor.access.server.model.mapping.event;

/**
 * Published when an import of stored data has ended.
 */
public record ImportEndEvent() {
}
