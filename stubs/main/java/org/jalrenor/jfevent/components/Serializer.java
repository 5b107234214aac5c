/*
 * Stands in for the maker's event library (jfevent): the serializer of an event domain's payload.
 */
package org.jalrenor.jfevent.components;

/**
 * Turns an event payload into the text sent to the event host.
 */
@FunctionalInterface
public interface Serializer<T> {
    String serialize(T payload);
}
