/*
 * Maps event domains to the serializers that turn their payloads into strings. The constructor
 * registers one entry, USER_DOMAIN, backed by a UserDomainSerializer, and get throws for any other
 * domain. That serializer expects a Quintet of a User and four Boolean flags, asks
 * PasswordExpiryLockingPolicy whether the user is locked, maps it all to a UserResponse and writes
 * it as JSON.
 */
package org.jalrenor.access.initializer;

import jakarta.annotation.Nonnull;

import java.util.Map;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.jalrenor.access.rest.user.v2.UserResponse;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.rest.resource.user.v2.UserV2SpecMapper;
import org.jalrenor.access.server.security.policy.PasswordExpiryLockingPolicy;
import org.jalrenor.access.server.service.jfevent.DomainAndEventTypes;
import org.jalrenor.access.server.service.jfevent.JFEventSerializersRegistry;
import org.jalrenor.jfevent.components.DefaultJsonSerializer;
import org.jalrenor.jfevent.components.Serializer;
import org.jalrenor.jfevent.event.DomainId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import oshi.util.tuples.Quintet;

@Component
public class JFEventSerializersRegistryImpl implements JFEventSerializersRegistry {

    private final Map<DomainId, Serializer<Object>> serializers;

    @Autowired
    public JFEventSerializersRegistryImpl(UserV2SpecMapper userV2SpecMapper, PasswordExpiryLockingPolicy passwordExpiryLockingPolicy) {
        UserDomainSerializer serializer = new UserDomainSerializer(userV2SpecMapper, passwordExpiryLockingPolicy);
        // Map.of gives an immutable one-entry map; the bound method reference adapts the private
        // serialize method to the Serializer interface.
        serializers = Map.of(DomainAndEventTypes.USER_DOMAIN, serializer::serialize);
    }

    @Nonnull
    @Override
    public Serializer<Object> get(@Nonnull DomainId domainId) {
        // An unregistered domain yields a NullPointerException carrying the domain in its message,
        // not a null serializer.
        return Objects.requireNonNull(serializers.get(domainId), "Missing serializer for domain " + domainId);
    }

    @RequiredArgsConstructor
    private static class UserDomainSerializer {
        /**
         * One JSON serializer is kept per UserDomainSerializer and reused for every call.
         */
        public final DefaultJsonSerializer<UserResponse> serializer = new DefaultJsonSerializer<>();
        private final UserV2SpecMapper userV2SpecMapper;
        private final PasswordExpiryLockingPolicy passwordExpiryLockingPolicy;

        @SuppressWarnings("unchecked")
        private String serialize(Object obj) {
            // The cast is unchecked, so only the Quintet type is verified here. A flag of another
            // type fails with ClassCastException, and a null flag with NullPointerException, when
            // unboxed on the lines below.
            var userAndFlags = ((Quintet<User, Boolean, Boolean, Boolean, Boolean>) obj);
            var user = userAndFlags.getA();
            boolean effectiveAdmin = userAndFlags.getB();
            boolean resourcesManager = userAndFlags.getC();
            boolean manageWebhook = userAndFlags.getD();
            boolean platformAuditor = userAndFlags.getE();
            // The password-expired flag comes from the locking policy, not from the Quintet.
            var passwordExpired = passwordExpiryLockingPolicy.isLocked(user);
            UserResponse userResponse = userV2SpecMapper.toUserResponse(user, effectiveAdmin, resourcesManager, manageWebhook, platformAuditor, passwordExpired);
            return serializer.serialize(userResponse);
        }
    }
}
