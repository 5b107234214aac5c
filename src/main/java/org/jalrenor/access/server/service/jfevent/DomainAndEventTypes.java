package org.jalrenor.access.server.service.jfevent;

import org.jalrenor.jfevent.event.DomainId;

/**
 * The event domains and event types this server publishes.
 */
public final class DomainAndEventTypes {
    public static final DomainId USER_DOMAIN = new DomainId("user");

    public static final String USER_CREATED = "user_created";
    public static final String USER_UPDATED = "user_updated";

    private DomainAndEventTypes() {
    }
}
