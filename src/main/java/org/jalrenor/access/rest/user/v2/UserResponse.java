package org.jalrenor.access.rest.user.v2;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

/**
 * A user as the v2 user API shows it, without its password.
 */
@Value
@Builder
public class UserResponse {
    String username;
    String email;
    String realm;
    boolean admin;
    boolean profileUpdatable;
    Set<String> groups;
    boolean resourcesManager;
    boolean manageWebhook;
    boolean platformAuditor;
    boolean passwordExpired;
}
