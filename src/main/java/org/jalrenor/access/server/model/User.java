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

    /**
     * When the password was last set (epoch milliseconds); null when unknown or without a password.
     */
    default Long getPasswordLastModified() {
        return null;
    }
}
