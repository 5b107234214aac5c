/*
 * Holds one shared LoginUser named anonymous, an internal-realm user with the plain USER role. It
 * is built once when the bean is created, and the same instance is handed to every caller.
 */
package org.jalrenor.access.server.service.auth;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.Role;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.stereotype.Component;

/**
 * The anonymous user: the principal of callers that give no credentials.
 */
@Component
public class AnonymousUserHolder {
    public static final String ANONYMOUS_USERNAME = "anonymous";

    private final LoginUser anonymousUser = new LoginUser(UserImpl.builder()
            .username(ANONYMOUS_USERNAME).realm(Realm.INTERNAL).role(Role.USER).build());

    public LoginUser getAnonymousUser() {
        return anonymousUser;
    }
}
