package org.jalrenor.access.saml;

import jakarta.ws.rs.client.Entity;
import jakarta.ws.rs.core.MultivaluedHashMap;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.saml.legacy.SamlLegacyProvider;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.service.auth.UserStore;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestResponse;
import org.jalrenor.standin.saml.SamlIdentityProvider;
import org.opensaml.saml.saml2.core.Response;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.saml2.core.Saml2ResponseValidatorResult;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Test;

import static org.testng.Assert.*;

/**
 * The SAML login chain against the identity-provider stand-in: registrations "idp1" and "default".
 */
public class SamlLoginITest extends AccessITestBase {
    /**
     * Tests read this before and after a login and compare the difference, so validations from
     * other tests in the class do not affect the check.
     */
    private final AtomicInteger legacyValidations = new AtomicInteger();
    private SamlIdentityProvider idp;
    private PlatformConfigService settings;

    @BeforeClass
    @SuppressWarnings("unchecked")
    public void registerIdentityProvider() throws Exception {
        idp = new SamlIdentityProvider("http://idp.test/entity").user("alice").attribute("email", "alice@example.com").start(0);
        settings = testApplication().context().getBean(PlatformConfigService.class);
        // SAML must be enabled globally before any registration works; unusableRegistrationsFail
        // shows that authenticate returns 500 once this flag is false.
        settings.put("saml.general.settings", Map.of("enable", true));
        register("idp1", idp.getCertificatePem(), false);
        register("default", idp.getCertificatePem(), false);
        // counts the assertions the legacy provider validates
        SamlLegacyProvider legacy = testApplication().context().getBean(SamlLegacyProvider.class);
        // Reads the private validator by reflection so the replacement below can delegate to it;
        // the cast is unchecked, hence the suppression on the method.
        Field field = SamlLegacyProvider.class.getDeclaredField("assertionValidator");
        field.setAccessible(true);
        var validator = (Converter<SamlLegacyProvider.AssertionToken, Saml2ResponseValidatorResult>) field.get(legacy);
        // The wrapper only counts and then delegates, so validation results are the same as
        // without it.
        legacy.setAssertionValidator(token -> {
            legacyValidations.incrementAndGet();
            return validator.convert(token);
        });
    }

    @AfterClass(alwaysRun = true)
    public void stopIdentityProvider() {
        idp.close();
    }

    @Test
    public void spInitiatedLogin() {
        SamlIdentityProvider.Form form = authenticate("idp1");
        assertEquals(form.action(), testApplication().getBaseUrl() + "/ui/api/v1/auth/saml/loginResponse/idp1");
        String answer = login("idp1", form, 200).bodyAsString();
        // The body must be exactly the username "alice" plus a session index made of "_session"
        // followed by word characters.
        assertTrue(answer.matches("\\{\"username\":\"alice\",\"sessionIndex\":\"_session\\w+\"}"), answer);
        User alice = testApplication().context().getBean(UserStore.class).find("alice").orElseThrow();
        assertEquals(alice.getRealm(), Realm.SAML);
        assertEquals(alice.getEmail(), "alice@example.com");
    }

    @Test
    public void encryptedAssertionLogin() throws Exception {
        // the service provider's certificate and key: the home's root ones
        Path security = testApplication().context().getBean(AccessHome.class).getEtcDir().toPath().resolve("security");
        // Files.copy without REPLACE_EXISTING throws if the target already exists, so this relies
        // on a home where this key has not been copied yet.
        Files.copy(security.resolve("root.key"), security.resolve("saml-encrypted-assertion.key"));
        settings.put("access.saml.encrypted.assertion.crt", Files.readString(security.resolve("root.crt")));
        register("encrypted", idp.getCertificatePem(), true);
        // Assertions are encrypted for the root certificate, which pairs with the root key copied
        // above; the finally block turns encryption off again for the other tests.
        idp.encryptFor((X509Certificate) testApplication().testContext().rootCertificate());
        try {
            assertTrue(login("encrypted", authenticate("encrypted"), 200).bodyAsString().contains("\"alice\""));
        } finally {
            idp.encryptFor(null);
        }
    }

    @Test
    public void legacyProviderTakesOldUrlResponses() {
        int before = legacyValidations.get();
        oldUrlLogin("idp1", 200);
        // A response addressed to the old URL on "idp1" must pass through the legacy validator
        // exactly once.
        assertEquals(legacyValidations.get(), before + 1);
    }

    @Test
    public void logoutRedirectsToIdentityProvider() {
        RestResponse response = testApplication().rest().get("/api/ui/saml/logout/idp1")
                .queryParam("sessionIndex", "_session1").expectStatus(302).execute();
        assertEquals(response.headerValue("Location"), idp.getLogoutUrl());
    }

    @Test
    public void unusableRegistrationsFail() {
        // Three separate causes each end in 500: an unknown registration id, a registration with
        // an empty certificate, and SAML disabled globally.
        testApplication().rest().get("/api/ui/saml/authenticate/unknown").expectStatus(500).execute();
        register("nocert", "", false);
        testApplication().rest().get("/api/ui/saml/authenticate/nocert").expectStatus(500).execute();
        settings.put("saml.general.settings", Map.of("enable", false));
        try {
            testApplication().rest().get("/api/ui/saml/authenticate/idp1").expectStatus(500).execute();
        } finally {
            settings.put("saml.general.settings", Map.of("enable", true));
        }
    }

    @Test
    public void badResponsesAreRefused() {
        try (SamlIdentityProvider impostor = new SamlIdentityProvider(idp.getEntityId())) {
            refused("idp1", impostor.answerRedirect(location("idp1")), "Invalid signature");
        }
        try {
            idp.audience("http://wrong");
            refused("idp1", authenticate("idp1"), "None of the audiences");
        } finally {
            idp.audience(null);
        }
        // Replay: the same form is accepted once, then refused with an InResponseTo error the
        // second time.
        SamlIdentityProvider.Form form = authenticate("idp1");
        login("idp1", form, 200);
        refused("idp1", form, "InResponseTo");
        // An InResponseTo that matches no stored request is refused on the "default" registration
        // with its own message.
        customized(r -> r.setInResponseTo("unknown"),
                () -> refused("default", authenticate("default"), "Could not find matching saml request"));
    }

    /**
     * A refusal is a 401 whose body contains the given reason text.
     */
    private void refused(String registrationId, SamlIdentityProvider.Form form, String reason) {
        String answer = login(registrationId, form, 401).bodyAsString();
        assertTrue(answer.contains(reason), answer);
    }

    @Test
    public void defaultRegistrationTakesOldUrlUnderBaseUrl() {
        int before = legacyValidations.get();
        oldUrlLogin("default", 200);
        // For "default", an old-URL login succeeds without the legacy validator being called.
        assertEquals(legacyValidations.get(), before);
    }

    /**
     * A login whose Response names the old assertion consumer URL under the custom base URL.
     */
    private void oldUrlLogin(String registrationId, int status) {
        String base = testApplication().getBaseUrl();
        String oldUrl = base + "/webapp/saml/loginResponse";
        // The old URL is built from the custom base URL set here, and the setting is deleted
        // afterwards so later logins see no custom base.
        settings.put("custom.url.setting", Map.of("baseUrl", base));
        try {
            // Destination and the first assertion's first subject-confirmation Recipient are both
            // rewritten so the two agree on the old URL.
            customized(r -> {
                r.setDestination(oldUrl);
                r.getAssertions().get(0).getSubject().getSubjectConfirmations().get(0)
                        .getSubjectConfirmationData().setRecipient(oldUrl);
            }, () -> login(registrationId, authenticate(registrationId), status));
        } finally {
            settings.delete("custom.url.setting");
        }
    }

    /**
     * Installs the customizer only while run executes; the finally block puts back a no-op
     * consumer, not null, so later responses go out unmodified.
     */
    private void customized(Consumer<Response> customizer, Runnable run) {
        idp.responseCustomizer(customizer);
        try {
            run.run();
        } finally {
            idp.responseCustomizer(r -> {
            });
        }
    }

    private void register(String registrationId, String certificate, boolean encrypted) {
        settings.put("saml.setting." + registrationId, Map.of("enableIntegration", true,
                "serviceProviderName", idp.getEntityId(), "loginUrl", idp.getSsoUrl(),
                "logoutUrl", idp.getLogoutUrl(), "certificate", certificate, "useEncryptedAssertion", encrypted));
    }

    private String location(String registrationId) {
        String location = testApplication().rest().get("/api/ui/saml/authenticate/" + registrationId)
                .expectStatus(302).execute().headerValue("Location");
        assertTrue(location.startsWith(idp.getSsoUrl() + "?SAMLRequest="), location);
        return location;
    }

    private SamlIdentityProvider.Form authenticate(String registrationId) {
        return idp.answerRedirect(location(registrationId));
    }

    private RestResponse login(String registrationId, SamlIdentityProvider.Form form, int status) {
        // The form fields are sent as an urlencoded form body, and the request fails unless the
        // status matches.
        return testApplication().rest().post("/api/ui/saml/login/" + registrationId)
                .entity(Entity.form(new MultivaluedHashMap<>(form.fields()))).expectStatus(status).execute();
    }
}
