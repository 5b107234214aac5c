package org.jalrenor.access.model;

/**
 * Where a user's identity comes from.
 */
public enum Realm {
    INTERNAL,
    HTTPSSO,
    CROWD,
    OAUTH,
    SAML
}
