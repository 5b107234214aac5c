package org.jalrenor.access.common;

/**
 * What happened to a platform setting.
 */
public enum PlatformConfigUpdateType {
    /** A setting was added or changed. */
    UPDATE,
    /** A setting was removed. */
    DELETE,
    /** Every setting may have changed. */
    RELOAD,
    /** Nothing changed; the sender is alive. */
    KEEP_ALIVE
}
