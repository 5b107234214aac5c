package org.jalrenor.access.server.service.jfevent;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.model.Role;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.configuration.AccessInternalConfigurationService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.jfevent.event.DomainId;
import org.jalrenor.jfevent.event.JFEvent;
import org.jalrenor.standin.events.EventHostStandIn;

import oshi.util.tuples.Quintet;

/**
 * Sends each event, its payload serialized by the domain's serializer, to the event host, from this
 * node and the current tenant.
 */
@Slf4j
public class JFEventServiceImpl implements JFEventService {
    private final AccessNodeIdProvider accessNodeIdProvider;
    private final JFEventSerializersRegistry serializersRegistry;
    private final MultiTenantService multiTenantService;

    public JFEventServiceImpl(AccessNodeIdProvider accessNodeIdProvider, PlatformConfigService platformConfigService,
            AccessInternalConfigurationService configurationService, JFEventSerializersRegistry serializersRegistry,
            TokenService tokenService, MultiTenantService multiTenantService) {
        this.accessNodeIdProvider = accessNodeIdProvider;
        this.serializersRegistry = serializersRegistry;
        this.multiTenantService = multiTenantService;
        log.info("Event Service is enabled");
    }

    /**
     * The payload is the user with its flags: effective admin (an admin role), resources manager,
     * manage webhook and platform auditor (this server grants none of the last three).
     */
    @Override
    public void publishUserEvent(String eventType, User user) {
        publish(DomainAndEventTypes.USER_DOMAIN, eventType, new Quintet<>(user, user.getRole() == Role.ADMIN, false, false, false));
    }

    private void publish(DomainId domainId, String eventType, Object payload) {
        String serialized = serializersRegistry.get(domainId).serialize(payload);
        EventHostStandIn.receive(new JFEvent(domainId, eventType, accessNodeIdProvider.getNodeId(),
                multiTenantService.getTenantId(), serialized, System.currentTimeMillis()));
        log.debug("Sent event {} of domain {}", eventType, domainId.name());
    }
}
