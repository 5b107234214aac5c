package org.jalrenor.access.common;

/**
 * A service's identity: its type and its instance id, written as {@code type@id}.
 */
public record ServiceId(String serviceType, String instanceId) {
    public static final String ACCESS_SERVICE_TYPE = "jfac";

    @Override
    public String toString() {
        return serviceType + "@" + instanceId;
    }
}
