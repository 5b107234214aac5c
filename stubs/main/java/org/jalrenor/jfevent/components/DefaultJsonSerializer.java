/*
 * Stands in for the maker's event library (jfevent): the JSON serializer of event payloads.
 */
package org.jalrenor.jfevent.components;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Serializes a payload as JSON with Jackson.
 */
public class DefaultJsonSerializer<T> implements Serializer<T> {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Override
    public String serialize(T payload) {
        try {
            return MAPPER.writeValueAsString(payload);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not serialize " + payload.getClass().getName(), e);
        }
    }
}
