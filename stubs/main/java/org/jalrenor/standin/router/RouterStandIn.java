/*
 * Stands in for the platform's router, which services register with: an in-process receiver that
 * keeps the registrations it is sent and logs them.
 */
package org.jalrenor.standin.router;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps every registration it receives, in the order received, for as long as the JVM runs.
 */
public final class RouterStandIn {
    private static final Logger log = LoggerFactory.getLogger(RouterStandIn.class);
    private static final List<Registration> RECEIVED = new CopyOnWriteArrayList<>();

    private RouterStandIn() {
    }

    public static void register(Registration registration) {
        RECEIVED.add(registration);
        log.info("Router registration received: {}", registration);
    }

    /**
     * The registrations received so far, oldest first.
     */
    public static List<Registration> registrations() {
        return List.copyOf(RECEIVED);
    }

    /**
     * A service's registration: the version it runs and that version's revision.
     */
    public record Registration(String version, String revision) {
    }
}
