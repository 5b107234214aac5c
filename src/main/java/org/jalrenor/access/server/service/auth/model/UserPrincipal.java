package org.jalrenor.access.server.service.auth.model;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.model.User;

/**
 * A user logged in to the service {@code serviceId}.
 */
public record UserPrincipal(ServiceId serviceId, User user) implements AccessPrincipal {

    @Override
    public String getName() {
        return user.getUsername();
    }

    public User getUser() {
        return user;
    }
}
