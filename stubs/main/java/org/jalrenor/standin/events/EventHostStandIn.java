/*
 * Stands in for the platform's event host, which receives the events the services publish: an
 * in-process receiver that keeps what it is sent and logs it.
 */
package org.jalrenor.standin.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalrenor.jfevent.event.JFEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps every event it receives, in the order received, for as long as the JVM runs.
 */
public final class EventHostStandIn {
    private static final Logger log = LoggerFactory.getLogger(EventHostStandIn.class);
    private static final List<JFEvent> RECEIVED = new CopyOnWriteArrayList<>();

    private EventHostStandIn() {
    }

    public static void receive(JFEvent event) {
        RECEIVED.add(event);
        log.info("Event received: {}", event);
    }

    /**
     * The events received so far, oldest first.
     */
    public static List<JFEvent> received() {
        return List.copyOf(RECEIVED);
    }
}
