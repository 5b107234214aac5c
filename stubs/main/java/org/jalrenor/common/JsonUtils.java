/*
 * Stand-in for the maker's shared common library (org.jalrenor.common), which no registry serves.
 * JSON through one Jackson mapper; null fields are left out.
 */
package org.jalrenor.common;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonUtils {
    private static final JsonUtils INSTANCE = new JsonUtils(new ObjectMapper());

    private final ObjectMapper mapper;

    protected JsonUtils(ObjectMapper mapper) {
        this.mapper = mapper;
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static JsonUtils getInstance() {
        return INSTANCE;
    }

    public String valueToString(Object value, boolean pretty) {
        try {
            return pretty ? mapper.writerWithDefaultPrettyPrinter().writeValueAsString(value) : mapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not write value", e);
        }
    }

    public <T> T readValue(String content, TypeReference<T> type) {
        try {
            return mapper.readValue(content, type);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Could not read value", e);
        }
    }

    public <T> T readValueRef(String content, TypeReference<T> type) {
        return readValue(content, type);
    }
}
