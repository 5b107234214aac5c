/*
 * Copies a stored user's name, email, realm, groups and profile flag into a v2 UserResponse, next
 * to flags the caller works out and passes in, such as effective admin status and password expiry.
 */
package org.jalrenor.access.server.rest.resource.user.v2;

import org.jalrenor.access.rest.user.v2.UserResponse;
import org.jalrenor.access.server.model.User;
import org.springframework.stereotype.Component;

/**
 * Maps stored users to the v2 user API's objects.
 */
@Component
public class UserV2SpecMapper {

    public UserResponse toUserResponse(User user, boolean effectiveAdmin, boolean resourcesManager, boolean manageWebhook,
            boolean platformAuditor, boolean passwordExpired) {
        return UserResponse.builder()
                .username(user.getUsername())
                .email(user.getEmail())
                .realm(user.getRealm() == null ? null : user.getRealm().name().toLowerCase())
                .admin(effectiveAdmin)
                .profileUpdatable(user.isProfileUpdatable())
                .groups(user.getGroups())
                .resourcesManager(resourcesManager)
                .manageWebhook(manageWebhook)
                .platformAuditor(platformAuditor)
                .passwordExpired(passwordExpired)
                .build();
    }
}
