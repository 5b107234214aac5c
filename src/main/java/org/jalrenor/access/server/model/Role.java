package org.jalrenor.access.server.model;

/**
 * A user's role; each is granted as the authority {@code ROLE_<name>}.
 */
public enum Role {
    ADMIN,
    USER
}
