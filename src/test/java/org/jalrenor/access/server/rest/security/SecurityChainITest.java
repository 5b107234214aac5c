package org.jalrenor.access.server.rest.security;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.service.auth.UserStore;
import org.jalrenor.access.server.service.auth.event.LoginAuthFailureEvent;
import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.access.server.service.auth.httpsso.HttpSsoSettingService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestResponse;
import org.jalrenor.standin.aws.AwsIdentityTokens;
import org.jalrenor.standin.crowd.CrowdServerStandIn;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

public class SecurityChainITest extends AccessITestBase {
    private static final String LOGIN = "/api/v2/authentication/login";
    /**
     * The listener adds to this list on the publishing thread while the test thread reads it; a
     * copy-on-write list supports both.
     */
    private final List<ApplicationEvent> events = new CopyOnWriteArrayList<>();

    @BeforeClass
    public void listen() {
        ((ConfigurableApplicationContext) testApplication().context()).addApplicationListener(
                (ApplicationListener<ApplicationEvent>) event -> {
                    // Only login events are kept, so ordinary authenticated requests leave the
                    // counts in basicLoginPublishesEvents unchanged.
                    if (event instanceof LoginAuthSuccessEvent || event instanceof LoginAuthFailureEvent) {
                        events.add(event);
                    }
                });
    }

    @Test
    public void basicLoginPublishesEvents() {
        // Cleared first because other tests in the class also log in and this list is shared.
        events.clear();
        assertEquals(testApplication().rest().post(LOGIN).defaultAdminAuth().execute().bodyAsString(), "{\"username\":\"admin\"}");
        RestResponse failed = testApplication().rest().post(LOGIN).basicAuth("admin", "nope").expectUnauthorized().execute();
        // A failed Basic login gets a challenge naming realm "Access" and a JSON error body with
        // code UNAUTHORIZED.
        assertEquals(failed.headerValue("WWW-Authenticate"), "Basic realm=\"Access\"");
        assertTrue(failed.bodyAsString().contains("\"code\":\"UNAUTHORIZED\""), failed.bodyAsString());
        // Exactly two events in order: the success, then the failure.
        assertEquals(events.size(), 2);
        LoginAuthSuccessEvent success = (LoginAuthSuccessEvent) events.get(0);
        assertEquals(success.getAuthentication().getName(), "admin");
        assertNotNull(success.getRemoteAddress());
        assertTrue(success.getLoginTimestamp() > 0);
        assertEquals(((LoginAuthFailureEvent) events.get(1)).getAuthentication().getName(), "admin");
        // Other requests publish no login event
        testApplication().rest().get("/api/secured/hello").defaultAdminAuth().execute();
        assertEquals(events.size(), 2);
    }

    @Test
    public void ajaxGetsBare401() {
        // With the ajax header, the 401 carries no challenge header and an empty body.
        RestResponse response = testApplication().rest().get("/api/secured/hello")
                .header("X-Requested-With", "XMLHttpRequest").expectUnauthorized().execute();
        assertNull(response.headerValue("WWW-Authenticate"));
        assertEquals(response.body().length, 0);
    }

    @Test
    public void swaggerNeedsLogin() {
        testApplication().rest().get("/api/swagger.json").expectUnauthorized().execute();
        assertTrue(testApplication().rest().get("/api/swagger.json").defaultAdminAuth().execute().bodyAsString().contains("\"swagger\""));
    }

    @Test
    public void systemNeedsLoginButInfoAndHealth() {
        // info and health are reached without credentials, while metrics needs a login.
        testApplication().rest().get("/system/info").execute();
        testApplication().rest().get("/system/monitor/health").execute();
        testApplication().rest().get("/system/metrics").expectUnauthorized().execute();
        testApplication().rest().get("/system/metrics").defaultAdminAuth().execute();
    }

    @Test
    public void rememberMeCookieRoundTrip() {
        RestResponse plain = testApplication().rest().post(LOGIN).defaultAdminAuth().execute();
        // Without the remember-me parameter, login sets no cookie.
        assertNull(plain.headerValue("Set-Cookie"));
        String cookie = testApplication().rest().post(LOGIN).queryParam("remember-me", "true").defaultAdminAuth()
                .execute().headerValue("Set-Cookie");
        assertTrue(cookie.startsWith("remember-me="), cookie);
        // Only the name=value part before the first ';' is kept, dropping the cookie attributes so
        // it can be sent back as a Cookie header.
        String value = cookie.split(";")[0];
        assertEquals(testApplication().rest().get("/api/secured/hello").header("Cookie", value).execute().bodyAsString(),
                "Hello secured world!");
        // Appending one character makes the cookie invalid, which gives a 401.
        testApplication().rest().get("/api/secured/hello").header("Cookie", value + "x").expectUnauthorized().execute();
    }

    @Test
    public void awsTokenLogin() {
        // A token for an assumed-role ARN is accepted, while one for an unknown IAM user in the
        // same account is refused.
        String token = AwsIdentityTokens.issue("arn:aws:sts::123456789012:assumed-role/ci/admin", Duration.ofMinutes(1));
        testApplication().rest().get("/api/secured/hello").header("X-Aws-Identity-Token", token).execute();
        String unknown = AwsIdentityTokens.issue("arn:aws:iam::123456789012:user/nobody", Duration.ofMinutes(1));
        testApplication().rest().get("/api/secured/hello").header("X-Aws-Identity-Token", unknown).expectUnauthorized().execute();
    }

    @Test
    public void httpSsoLoginFromProxyVariable() {
        PlatformConfigService config = testApplication().context().getBean(PlatformConfigService.class);
        // Before HTTP SSO is configured, the header alone does not authenticate.
        testApplication().rest().post(LOGIN).header("X-Remote-User", "sso-user").expectUnauthorized().execute();
        config.put(HttpSsoSettingService.CONFIG_KEY, Map.of("httpSsoProxied", true, "remoteUserRequestVariable", "X-Remote-User"));
        try {
            // Without auto creation an unknown user is refused
            testApplication().rest().post(LOGIN).header("X-Remote-User", "sso-user").expectUnauthorized().execute();
            // With autoCreateUser on, the same header logs in and creates the user in the store.
            config.put(HttpSsoSettingService.CONFIG_KEY, Map.of("httpSsoProxied", true,
                    "remoteUserRequestVariable", "X-Remote-User", "autoCreateUser", true));
            assertEquals(testApplication().rest().post(LOGIN).header("X-Remote-User", "sso-user").execute().bodyAsString(),
                    "{\"username\":\"sso-user\"}");
            assertTrue(testApplication().context().getBean(UserStore.class).find("sso-user").isPresent());
        } finally {
            // Deleted so the proxy header does not authenticate requests in other tests.
            config.delete(HttpSsoSettingService.CONFIG_KEY);
        }
    }

    @Test
    public void crowdCookieSetOnLoginAndRemovedOnFailedOne() throws Exception {
        PlatformConfigService config = testApplication().context().getBean(PlatformConfigService.class);
        try (CrowdServerStandIn crowd = new CrowdServerStandIn(0, "access", "app-secret").addUser("crowdy", "crowd-pw")) {
            config.put("crowd.setting", CrowdSetting.builder().serverUrl(crowd.getBaseUrl()).applicationName("access")
                    .password("app-secret").enable(true).autoCreateUser(true).build());
            RestResponse login = testApplication().rest().post(LOGIN).basicAuth("crowdy", "crowd-pw").execute();
            assertEquals(login.bodyAsString(), "{\"username\":\"crowdy\"}");
            // Login may set several cookies, so the Crowd one is picked out by its name prefix.
            String cookie = login.headerValues("Set-Cookie").stream()
                    .filter(c -> c.startsWith(CrowdServerStandIn.COOKIE_NAME + "=")).findFirst().orElseThrow();
            // A wrong password for the same user is refused.
            testApplication().rest().post(LOGIN).basicAuth("crowdy", "wrong").expectUnauthorized().execute();
            // The SSO cookie logs in, and a stale one is removed
            testApplication().rest().post("/api/v2/crowd/sso/login").header("Cookie", cookie.split(";")[0]).execute();
            RestResponse stale = testApplication().rest().post("/api/v2/crowd/sso/login")
                    .header("Cookie", CrowdServerStandIn.COOKIE_NAME + "=stale").expectUnauthorized().execute();
            String removal = stale.headerValues("Set-Cookie").stream()
                    .filter(c -> c.startsWith(CrowdServerStandIn.COOKIE_NAME + "=")).findFirst().orElseThrow();
            // The removal cookie expires at the epoch start, which tells the client to drop it.
            assertTrue(removal.contains("Expires=Thu, 01 Jan 1970"), removal);
        } finally {
            config.delete("crowd.setting");
        }
    }
}
