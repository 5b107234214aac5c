package org.jalrenor.access.server.service.auth.model;

import java.security.Principal;

/**
 * A logged-in caller of this server.
 */
public interface AccessPrincipal extends Principal {
}
