/*
 * Stands in for the maker's event library (jfevent): one event as it is sent to the event host.
 */
package org.jalrenor.jfevent.event;

/**
 * An event: its domain and type, the node and tenant it comes from (the tenant is null without
 * multi-tenancy), the serialized payload and the time it was sent (epoch milliseconds).
 */
public record JFEvent(DomainId domain, String type, String source, String tenantId, String payload, long timestamp) {
}
