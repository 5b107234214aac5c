package org.jalrenor.access.server.model;

import java.util.Set;

import org.jalrenor.access.model.Realm;

/**
 * A stored user.
 */
public interface User {
    String getUsername();

    /**
     * The encoded password; null for users who log in through an outside service.
     */
    String getPassword();

    String getEmail();

    Realm getRealm();

    Role getRole();

    boolean isProfileUpdatable();

    Set<String> getGroups();
}
