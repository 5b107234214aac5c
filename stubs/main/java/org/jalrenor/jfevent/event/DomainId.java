/*
 * Stands in for the maker's event library (jfevent): the id of an event domain.
 */
package org.jalrenor.jfevent.event;

/**
 * The domain an event belongs to, such as the users.
 */
public record DomainId(String name) {
}
