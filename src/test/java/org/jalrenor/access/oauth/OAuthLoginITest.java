/*
 * Integration tests of OAuth logins against a running application and a local OAuth provider that
 * knows four users. Each test stores provider settings through PlatformConfigService, walks the
 * redirect to the provider and back with callback, and checks the status and body of the program's
 * answer. An application listener keeps the last login success or failure event in loginEvent, so
 * tests can check who logged in or why a login failed. The application and provider are started
 * once for the class and closed after it, and each test uses its own provider names, each a
 * separate setting key.
 */
package org.jalrenor.access.oauth;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Set;

import org.jalrenor.access.AccessTestApplication;
import org.jalrenor.access.AccessTestApplication.AccessTestAppConfig;
import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProvidersGeneralSetting;
import org.jalrenor.access.server.service.auth.UserStore;
import org.jalrenor.access.server.service.auth.event.LoginAuthFailureEvent;
import org.jalrenor.access.server.service.auth.event.LoginAuthSuccessEvent;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.standin.oauth.OAuthProviderStandIn;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.security.authentication.event.AbstractAuthenticationEvent;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

/**
 * OAuth logins through the running program and the provider stand-in (redirect, callback with code
 * and state, token exchange, user info, user found or created, the forward to the login answer), one
 * per provider type, and the ways a login is refused.
 */
public class OAuthLoginITest extends AccessITestBase {
    /**
     * A client from newHttpClient does not follow redirects, so each 302 reaches location().
     */
    private final HttpClient http = HttpClient.newHttpClient();
    private AccessTestApplication app;
    private OAuthProviderStandIn idp;
    /**
     * volatile because the listener writes it on whatever thread publishes the event, and the test
     * thread reads it.
     */
    private volatile AbstractAuthenticationEvent loginEvent;

    @Override
    protected boolean isStartTestApplicationForClass() {
        // false so the base class starts no application of its own; start() makes one with TLS
        // off, so the plain HTTP client can reach it.
        return false;
    }

    @BeforeClass
    public void start() throws Exception {
        app = AccessTestApplication.start(new AccessTestAppConfig(getClass()).tlsEnabled(false));
        // Port 0 picks a free port; the client id and secret given here must match the ones
        // provider() stores.
        idp = OAuthProviderStandIn.start(0, "access", "s3cret", List.of(
                new OAuthProviderStandIn.User("alice", "alice@acme.io", Set.of("acme")),
                new OAuthProviderStandIn.User("bob", "bob@else.io", Set.of()),
                new OAuthProviderStandIn.User("carol", "carol@acme.io", Set.of()),
                new OAuthProviderStandIn.User("alice2", "alice@else.io", Set.of())));
        ((ConfigurableApplicationContext) app.context()).addApplicationListener(event -> {
            if (event instanceof LoginAuthSuccessEvent || event instanceof LoginAuthFailureEvent) {
                loginEvent = (AbstractAuthenticationEvent) event;
            }
        });
        // The general OAuth setting is stored once, before any test adds a provider.
        app.context().getBean(PlatformConfigService.class).put("oauth.providers.general.settings", new OAuthProvidersGeneralSetting(true));
    }

    @AfterClass(alwaysRun = true)
    public void stop() {
        idp.close();
        app.close();
    }

    @Test
    public void cloudFoundryLoginCreatesTheUserAndRefusesAReplayedState() throws Exception {
        provider("cf", "cloudfoundry", true, idp.userInfoUri(), null, null, null);
        String callback = callback("cf", "carol");
        // A user name not yet known is created, and the answer body names it.
        assertAnswer(get(callback), 200, "{\"username\":\"carol\"}");
        assertTrue(loginEvent instanceof LoginAuthSuccessEvent && loginEvent.getAuthentication().getName().equals("carol"));
        // The created user is stored in the OAUTH realm.
        assertEquals(app.context().getBean(UserStore.class).find("carol").orElseThrow().getRealm(), Realm.OAUTH);
        // Replaying the same callback fails: the authorization request saved for that state was
        // used up by the first login.
        assertAnswer(get(callback), 401, "authorization_request_not_found");
        // A fresh login for the same, now existing, user still succeeds.
        assertAnswer(get(callback("cf", "carol")), 200, "carol");
    }

    @Test
    public void githubLoginChecksTheOrganisation() throws Exception {
        // The domain argument is acme: alice belongs to acme and logs in, bob belongs to no
        // organisation and is refused.
        provider("gh", "github", true, idp.githubApiUrl(), null, "acme", null);
        assertAnswer(get(callback("gh", "alice")), 200, "{\"username\":\"alice\"}");
        assertAnswer(get(callback("gh", "bob")), 401, "organization membership");
    }

    /**
     * Google's registration keeps Google's key set and issuer, so the stand-in's ID token, got by the
     * token exchange, cannot be verified here: the login ends at the ID token check.
     */
    @Test
    public void googleLoginReachesTheIdTokenCheck() throws Exception {
        provider("goo", "google", true, idp.userInfoUri(), null, null, null);
        assertAnswer(get(callback("goo", "alice")), 401, "invalid_id_token");
    }

    @Test
    public void openIdLoginFallsBackOnlyWhenLegacy() throws Exception {
        // The last argument is legacy: with true the OpenID login answers 200, with false it stops
        // at the signature verifier with 401.
        provider("oid", "openid", true, idp.userInfoUri(), null, null, true);
        assertAnswer(get(callback("oid", "alice")), 200, "{\"username\":\"alice\"}");
        provider("oid-strict", "openid", true, idp.userInfoUri(), null, null, false);
        assertAnswer(get(callback("oid-strict", "alice")), 401, "missing_signature_verifier");
    }

    @Test
    public void emailUserNamesKeepTheirDomain() throws Exception {
        // With email as the user-name attribute the whole address becomes the user name, so alice
        // and alice2 become different users.
        provider("mail", "openid", true, idp.userInfoUri(), "email", null, true);
        assertAnswer(get(callback("mail", "alice")), 200, "{\"username\":\"alice@acme.io\"}");
        assertAnswer(get(callback("mail", "alice2")), 200, "{\"username\":\"alice@else.io\"}");
    }

    @Test
    public void refusedLogins() throws Exception {
        // a disabled setting: Spring's redirect filter answers its IllegalArgumentException with 500
        provider("off", "openid", false, idp.userInfoUri(), null, null, true);
        // The authorization start is requested directly, because callback() would fail its 302
        // assertion here.
        assertEquals(get(app.getBaseUrl() + "/api/ui/oauth/authorization/off").statusCode(), 500);
        // a type with no user service (Spring knows Facebook, and its login asks for no ID token)
        provider("fb", "facebook", true, idp.userInfoUri(), null, null, null);
        assertEquals(get(callback("fb", "alice")).statusCode(), 401);
        // The cast relies on the listener having just recorded the failure event of this same
        // login.
        assertEquals(((OAuth2AuthenticationException) ((LoginAuthFailureEvent) loginEvent).getException()).getError().getErrorCode(), "OAuth provider not supported");
        // User info without the user-name attribute: Spring's DefaultOAuth2User throws IllegalArgumentException
        provider("nick", "openid", true, idp.userInfoUri(), "nickname", null, true);
        assertEquals(get(callback("nick", "alice")).statusCode(), 500);
    }

    private void provider(String name, String type, boolean enabled, String apiUrl, String usernameAttribute, String domain,
            Boolean legacy) {
        // Stored under "oauth.provider.setting." plus the name, with the same client id and secret
        // as the provider, its authorization and token URIs, and apiUrl as the user-info or API
        // address.
        app.context().getBean(PlatformConfigService.class).put("oauth.provider.setting." + name, new OAuthProviderSetting(name,
                type, enabled, "access", "s3cret", idp.authorizationUri(), idp.tokenUri(), apiUrl, usernameAttribute, null,
                domain, false, true, true, legacy));
    }

    /**
     * Starts a login at the program, signs in at the provider, and gives the program's callback URL
     * with the code and state the provider sent back.
     */
    private String callback(String name, String user) throws Exception {
        // The program answers the start with a 302 to the provider's authorization URI, which
        // carries the state.
        String authorize = location(get(app.getBaseUrl() + "/api/ui/oauth/authorization/" + name));
        assertTrue(authorize.startsWith(idp.authorizationUri()), authorize);
        // login=user picks who signs in at the provider; its 302 back holds code and state in the
        // query, which is moved onto the program's own login URL.
        return app.getBaseUrl() + "/api/ui/oauth/login?" + URI.create(location(get(authorize + "&login=" + user))).getRawQuery();
    }

    private HttpResponse<String> get(String url) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String location(HttpResponse<String> response) {
        // When the answer is not a redirect, the test fails with the body as its message.
        assertEquals(response.statusCode(), 302, response.body());
        return response.headers().firstValue("Location").orElseThrow();
    }

    private static void assertAnswer(HttpResponse<String> response, int status, String body) {
        assertEquals(response.statusCode(), status, response.body());
        // The body is only checked with contains, so the name or error code may appear anywhere in
        // it.
        assertTrue(response.body().contains(body), response.body());
    }
}
