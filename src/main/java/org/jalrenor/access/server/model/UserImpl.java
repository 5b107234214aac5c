/*
 * Immutable User value with a builder that Jackson also uses to deserialize, matching JSON keys to
 * the builder methods of the same name. Omitted fields default to realm INTERNAL, role USER and no
 * groups.
 */
package org.jalrenor.access.server.model;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import java.util.Set;

import lombok.Builder;
import lombok.Value;

import org.jalrenor.access.model.Realm;

/**
 * An immutable {@link User}, stored as JSON.
 */
@Value
@Builder(toBuilder = true)
@JsonDeserialize(builder = UserImpl.UserImplBuilder.class)
public class UserImpl implements User {
    String username;
    String password;
    String email;
    @Builder.Default
    Realm realm = Realm.INTERNAL;
    @Builder.Default
    Role role = Role.USER;
    boolean profileUpdatable;
    @Builder.Default
    Set<String> groups = Set.of();
    Long passwordLastModified;

    /**
     * Copies every User property into a new builder, so a changed copy can be made from any User
     * implementation. A null realm or role is copied as null and does not get the default.
     */
    public static UserImplBuilder buildFrom(User user) {
        return builder().username(user.getUsername()).password(user.getPassword()).email(user.getEmail())
                .realm(user.getRealm()).role(user.getRole()).profileUpdatable(user.isProfileUpdatable())
                .groups(user.getGroups()).passwordLastModified(user.getPasswordLastModified());
    }

    @JsonPOJOBuilder(withPrefix = "")
    public static class UserImplBuilder {
    }
}
