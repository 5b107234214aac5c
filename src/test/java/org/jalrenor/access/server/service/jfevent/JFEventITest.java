package org.jalrenor.access.server.service.jfevent;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.jalrenor.access.AccessTestApplication;
import org.jalrenor.access.AccessTestApplication.AccessTestAppConfig;
import org.jalrenor.access.server.home.AccessNodeIdProvider;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoSettingService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.TestUtils;
import org.jalrenor.jfevent.event.JFEvent;
import org.jalrenor.standin.events.EventHostStandIn;
import org.testng.annotations.AfterClass;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;

/**
 * Events on, passwords expiring at once: created users reach the event host.
 */
public class JFEventITest extends AccessITestBase {
    private static final String USER = ",\"profileUpdatable\":false,\"groups\":[],\"resourcesManager\":false,"
            + "\"manageWebhook\":false,\"platformAuditor\":false,\"passwordExpired\":";
    private AccessTestApplication app;

    @Override
    protected boolean isStartTestApplicationForClass() {
        return false;
    }

    @AfterClass
    public void stop() {
        app.close();
    }

    @Test
    public void createdUsersReachTheEventHost() throws Exception {
        File home = TestUtils.createCleanTestDir(getClass(), "/access");
        Files.createDirectories(home.toPath().resolve("etc"));
        Files.writeString(home.toPath().resolve("etc/access.config.yml"),
                "events:\n  enabled: true\nsecurity:\n  passwordExpiry:\n    enabled: true\n    expiresInDays: 0\n");
        int before = EventHostStandIn.received().size();
        app = AccessTestApplication.start(new AccessTestAppConfig(home));
        // The bootstrap admin, created on start
        List<JFEvent> events = EventHostStandIn.received().subList(before, EventHostStandIn.received().size());
        assertEquals(events.size(), 1);
        JFEvent admin = events.get(0);
        assertEquals(admin.domain(), DomainAndEventTypes.USER_DOMAIN);
        assertEquals(admin.type(), DomainAndEventTypes.USER_CREATED);
        assertEquals(admin.source(), app.context().getBean(AccessNodeIdProvider.class).getNodeId());
        assertEquals(admin.payload(), "{\"username\":\"admin\",\"email\":null,\"realm\":\"internal\",\"admin\":true" + USER + "true}");
        // An HTTP-SSO login that creates its user; the next one finds it
        app.context().getBean(PlatformConfigService.class).put(HttpSsoSettingService.CONFIG_KEY,
                Map.of("httpSsoProxied", true, "remoteUserRequestVariable", "X-Remote-User", "autoCreateUser", true));
        for (int i = 0; i < 2; i++) {
            app.rest().post("/api/v2/authentication/login").header("X-Remote-User", "sso-ev").execute();
        }
        events = EventHostStandIn.received().subList(before, EventHostStandIn.received().size());
        assertEquals(events.size(), 2);
        assertEquals(events.get(1).type(), DomainAndEventTypes.USER_CREATED);
        assertEquals(events.get(1).payload(), "{\"username\":\"sso-ev\",\"email\":null,\"realm\":\"httpsso\",\"admin\":false" + USER + "false}");
    }
}
