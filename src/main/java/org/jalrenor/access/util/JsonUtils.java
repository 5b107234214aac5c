/*
 * Turns JSON bytes into an object of the given class through one ObjectMapper shared by all
 * callers and threads.
 */
package org.jalrenor.access.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON reading for this program's own callers.
 */
public final class JsonUtils {
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private JsonUtils() {
    }

    public static <T> T readValue(byte[] json, Class<T> type) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
