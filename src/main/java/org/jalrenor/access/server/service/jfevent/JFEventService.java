package org.jalrenor.access.server.service.jfevent;

import org.jalrenor.access.server.model.User;

/**
 * Publishes the server's events to the event host. Each default body is the behaviour with events
 * off: nothing is sent.
 */
public interface JFEventService {

    /**
     * A user was created or changed.
     *
     * @param eventType {@link DomainAndEventTypes#USER_CREATED} or {@link DomainAndEventTypes#USER_UPDATED}
     */
    default void publishUserEvent(String eventType, User user) {
    }
}
