package org.jalrenor.access.server.service.jfevent;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jalrenor.access.AccessTestApplication;
import org.jalrenor.access.AccessTestApplication.AccessTestAppConfig;
import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.filter.CrowdAuthenticationFilter;
import org.jalrenor.access.oauth.RefreshableClientRegistrationRepository;
import org.jalrenor.access.saml.RefreshableRelyingPartyRegistrationRepository;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.jfconfig.JFConfigReadyEvent;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.TestUtils;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.jfevent.event.JFEvent;
import org.jalrenor.standin.events.EventHostStandIn;
import org.jalrenor.standin.router.RouterStandIn;
import org.jalrenor.standin.router.RouterStandIn.Registration;
import org.jalrenor.standin.saml.SamlIdentityProvider;
import org.springframework.context.ApplicationContext;
import org.testng.annotations.Test;

import static org.jalrenor.access.common.PlatformConfigUpdateType.*;
import static org.testng.Assert.*;

/**
 * User events on and off; config listeners.
 */
public class EventsITest extends AccessITestBase {
    /**
     * Prefix for the provider URLs written into the OAuth and SAML settings.
     */
    private static final String BASE_URL = "http://localhost/";
    private ApplicationContext context;

    @Override
    protected boolean isStartTestApplicationForClass() {
        return false;
    }

    @Test
    public void routerClientRegistersTheVersion() {
        // Router registrations accumulate across tests, so only those added after this count are
        // compared: exactly one, carrying the current name and revision.
        int before = RouterStandIn.registrations().size();
        try (AccessTestApplication app = startAccessApplication()) {
            AccessVersion version = AccessVersion.current();
            List<Registration> registrations = RouterStandIn.registrations();
            assertEquals(registrations.subList(before, registrations.size()),
                    List.of(new Registration(version.getName(), version.getRevision())));
        }
    }

    @Test
    public void createdUsersReachTheEventHost() throws Exception {
        Path etc = Files.createDirectories(TestUtils.createCleanTestDir(getClass(), "/on").toPath().resolve("etc"));
        // Events are on, and with passwordExpiry at 0 days the bootstrap admin's payload reports
        // passwordExpired true, as asserted below.
        Files.writeString(etc.resolve("access.config.yml"),
                "events:\n  enabled: true\nsecurity:\n  passwordExpiry:\n    enabled: true\n    expiresInDays: 0\n");
        int before = EventHostStandIn.received().size();
        try (AccessTestApplication app = AccessTestApplication.start(new AccessTestAppConfig(etc.getParent().toFile()))) {
            app.context().getBean(PlatformConfigService.class).put("httpsso.setting",
                    Map.of("httpSsoProxied", true, "remoteUserRequestVariable", "X-User", "autoCreateUser", true));
            // created, found
            for (int i = 0; i < 2; i++) {
                app.rest().post("/api/v2/authentication/login").header("X-User", "sso").execute();
            }
            List<JFEvent> events = EventHostStandIn.received();
            events = events.subList(before, events.size());
            // The two events are the bootstrap admin's creation (internal realm, admin) and then
            // the SSO user's (httpsso realm, not admin).
            assertEquals(events.size(), 2);
            assertEquals(events.get(0).type(), DomainAndEventTypes.USER_CREATED);
            assertTrue(events.get(0).payload().matches("\\{\"username\":\"admin\",.*\"realm\":\"internal\",\"admin\":true,.*\"passwordExpired\":true}"));
            assertTrue(events.get(1).payload().matches("\\{\"username\":\"sso\",.*\"realm\":\"httpsso\",\"admin\":false,.*\"passwordExpired\":false}"));
        }
    }

    @Test
    public void eventsOffAndConfigListeners() throws Exception {
        int before = EventHostStandIn.received().size();
        // The default config has events off, so the bootstrap admin sends nothing to the event
        // host.
        try (AccessTestApplication app = AccessTestApplication.start(new AccessTestAppConfig(getClass()))) {
            // none for the bootstrap admin
            assertEquals(EventHostStandIn.received().size(), before);
            context = app.context();
            PlatformConfigService config = context.getBean(PlatformConfigService.class);
            // The filter's private lazy Crowd setting is read by reflection so its cached value
            // can be compared by identity.
            Field f = CrowdAuthenticationFilter.class.getDeclaredField("crowdSetting");
            f.setAccessible(true);
            TenantAwareLazyObject<?> crowd = (TenantAwareLazyObject<?>) f.get(context.getBean(CrowdAuthenticationFilter.class));
            // Crowd: a keep-alive of its own key and an update of a SAML key are ignored, while
            // import end, stale recovery, config ready, an update of "Crowd.Proxy.Setting", any
            // delete and a reload each rebuild it.
            drops(crowd::get, List.of(u(KEEP_ALIVE, "crowd.setting"), u(UPDATE, "saml.setting.x")),
                    new ImportEndEvent(), new RecoverFromStaleStatusEvent(), new JFConfigReadyEvent(this),
                    u(UPDATE, "Crowd.Proxy.Setting"), u(DELETE, "any"), u(RELOAD, null));

            RefreshableClientRegistrationRepository oauth = context.getBean(RefreshableClientRegistrationRepository.class);
            config.put("oauth.providers.general.settings", Map.of("enable", true));
            // Two put rounds with different client ids show the repository follows each update of
            // the provider key.
            for (String id : new String[]{"c1", "c2"}) {
                config.put("oauth.provider.setting.p", Map.of("providerType", "openid", "enabled", true, "clientId", id,
                        "authUrl", BASE_URL + "a", "tokenUrl", BASE_URL + "t", "apiUrl", BASE_URL + "u"));
                assertEquals(oauth.findByRegistrationId("p").getClientId(), id);
            }
            // OAuth: a keep-alive of its own key, an update of the Crowd key, a reload and import
            // end are ignored, while an update of the general settings or a delete of its key
            // rebuilds it.
            drops(() -> oauth.findByRegistrationId("p"), List.of(u(KEEP_ALIVE, "oauth.provider.setting.p"),
                            u(UPDATE, "crowd.setting"), u(RELOAD, null), new ImportEndEvent()),
                    u(UPDATE, "oauth.providers.general.settings"), u(DELETE, "oauth.provider.setting.p"));

            RefreshableRelyingPartyRegistrationRepository saml = context.getBean(RefreshableRelyingPartyRegistrationRepository.class);
            config.put("saml.general.settings", Map.of("enable", true));
            String pem = new SamlIdentityProvider(BASE_URL + "idp").getCertificatePem();
            for (String login : new String[]{BASE_URL + "in1", BASE_URL + "in2"}) {
                config.put("saml.setting.s", Map.of("enableIntegration", true, "serviceProviderName", BASE_URL + "idp",
                        "loginUrl", login, "logoutUrl", BASE_URL + "out", "certificate", pem));
                assertEquals(saml.findByRegistrationId("s").getAssertingPartyMetadata().getSingleSignOnServiceLocation(), login);
            }
            // SAML: a keep-alive of its own key, a Crowd update, a reload and config ready are
            // ignored, while import end, stale recovery, the general-settings update, the
            // encrypted-assertion certificate update and a delete each rebuild it.
            drops(() -> saml.findByRegistrationId("s"), List.of(u(KEEP_ALIVE, "saml.setting.s"),
                            u(UPDATE, "crowd.setting"), u(RELOAD, null), new JFConfigReadyEvent(this)),
                    new ImportEndEvent(), new RecoverFromStaleStatusEvent(), u(UPDATE, "saml.general.settings"),
                    u(UPDATE, "access.saml.encrypted.assertion.crt"), u(DELETE, "saml.setting.s"));
        }
    }

    /** Kept through the ignored events, rebuilt after each dropping one. */
    private void drops(Supplier<Object> cached, List<Object> ignored, Object... dropping) {
        // before is captured again on each pass, so each dropping event is checked against the
        // instance rebuilt after the previous one; the event's text serves as the failure message.
        for (Object event : dropping) {
            Object before = cached.get();
            ignored.forEach(context::publishEvent);
            assertSame(cached.get(), before);
            context.publishEvent(event);
            assertNotSame(cached.get(), before, event.toString());
        }
    }

    private static PlatformConfigUpdate u(PlatformConfigUpdateType type, String key) {
        return new PlatformConfigUpdate(type, key);
    }
}
