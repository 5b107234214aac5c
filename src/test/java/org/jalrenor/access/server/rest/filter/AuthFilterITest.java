/*
 * Drives the ping endpoint through the authentication filter with basic credentials, bearer tokens
 * and malformed headers, asserting success, 401 or 403. Before each test, setup pulls the user
 * store, authentication, token and password-encoder beans from the running application's context.
 * Tests persist randomly named admin users through the store and, for bearer cases, log one in and
 * issue a token through the token service. Random names keep saved users from clashing across
 * tests, since nothing here removes them.
 */
package org.jalrenor.access.server.rest.filter;

import java.security.KeyPair;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.server.model.Role;
import org.jalrenor.access.server.model.User;
import org.jalrenor.access.server.model.UserImpl;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.auth.model.UserPrincipal;
import org.jalrenor.access.server.service.storage.UserStorageService;
import org.jalrenor.access.server.service.token.TokenService;
import org.jalrenor.access.server.service.token.TokenSpec;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.TestUtils;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.jalrenor.security.util.ULID;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

/**
 * Tests the authentication filter.
 */
public class AuthFilterITest extends AccessITestBase {

    private UserStorageService userStorageService;
    private AuthenticationService authenticationService;
    private TokenService tokenService;
    private PasswordEncoder passwordEncoder;

    @BeforeMethod
    private void setup() {
        userStorageService = testApplication().context().getBean(UserStorageService.class);
        authenticationService = testApplication().context().getBean(AuthenticationService.class);
        tokenService = testApplication().context().getBean(TokenService.class);
        passwordEncoder = testApplication().context().getBean(PasswordEncoder.class);
    }

    @Test
    public void testBasicAuthentication() throws Exception {
        User user = randomAdminUser();
        userStorageService.saveUser(user);
        testApplication().pingRequest().basicAuth(user.getUsername(), "password").execute();
    }

    @Test
    public void testBasicAuthenticationWithAllowedIp() throws Exception {
        User adminUser = UserImpl.buildFrom(randomAdminUser()).allowedIps(new String[]{"127.0.0.1"}).build();
        userStorageService.saveUser(adminUser);
        testApplication().pingRequest().basicAuth(adminUser.getUsername(), "password").execute();
    }

    @Test
    public void testBasicAuthenticationNotFromAllowedIpIsForbidden() throws Exception {
        User adminUser = UserImpl.buildFrom(randomAdminUser()).allowedIps(new String[]{"127.0.0.2"}).build();
        userStorageService.saveUser(adminUser);
        testApplication().pingRequest().basicAuth(adminUser.getUsername(), "password").expectForbidden().execute();
    }

    @Test(dataProvider = "provideInvalidCredentials")
    public void testBasicAuthenticationInvalidCredentials(String creds) throws Exception {
        // Each provided string is Base64-encoded as the whole basic credential, so the filter sees
        // exactly that text after decoding.
        testApplication().pingRequest()
                .header("Authorization", "Basic " + Base64.getEncoder().encodeToString(creds.getBytes()))
                .expectUnauthorized().execute();
    }

    @DataProvider
    private static Object[][] provideInvalidCredentials() {
        // Malformed pairs: no colon, empty password, empty username, and both parts empty; each
        // must give 401.
        return new Object[][]{
                {"foo"}, {"foo:"}, {":foo"}, {":"}
        };
    }

    @Test
    public void testBasicAuthenticationWrongPassword() throws Exception {
        User user = randomAdminUser();
        userStorageService.saveUser(user);
        testApplication().pingRequest().basicAuth(user.getUsername(), "other").expectUnauthorized().execute();
    }

    @Test
    public void testBearerAuthentication() throws Exception {
        User user = randomAdminUser();
        userStorageService.saveUser(user);
        // Logs the saved admin user in through the authentication service before the token is
        // created; the token's subject is a different, random service user name.
        authenticationService.login(new UserPrincipal(ServiceId.fromFormattedName("jfrog-access@0"), user));
        String subjectName = randomServiceUser();
        // The service id is read back out of the generated subject name, so the single scope entry
        // is that id's string form followed by :admin.
        ServiceId serviceId = SubjectFQN.fromFullyQualifiedName(subjectName).getServiceId();
        TokenSpec tokenSpec = TokenSpec.create()
                .scope(accessAdminScope(serviceId))
                .subject(subjectName)
                .refreshable(true);

        JwtAccessToken accessToken = tokenService.createToken(tokenSpec).getAccessToken();
        testApplication().pingRequest().bearerAuth(accessToken.getTokenValue()).execute();
    }

    @Test
    public void testBasicAuthenticationWithTokenButWrongSubject() throws Exception {
        User user = randomAdminUser();
        userStorageService.saveUser(user);
        authenticationService.login(new UserPrincipal(ServiceId.fromFormattedName("jfrog-access@0"), user));
        String subjectName = randomServiceUser();
        ServiceId serviceId = SubjectFQN.fromFullyQualifiedName(subjectName).getServiceId();
        TokenSpec tokenSpec = TokenSpec.create()
                .scope(accessAdminScope(serviceId))
                .subject(subjectName)
                .refreshable(true);

        JwtAccessToken accessToken = tokenService.createToken(tokenSpec).getAccessToken();
        // A valid token sent as the basic-auth password for user name foo, which is not the
        // token's subject, must be rejected with 401.
        testApplication().pingRequest().basicAuth("foo", accessToken.getTokenValue()).expectUnauthorized().execute();
    }

    @Test
    public void testBearerAuthenticationBadSignature() throws Exception {
        // The token is well formed but signed with a freshly generated key pair and a self-made
        // certificate the server did not issue, so signature checking must reject it.
        KeyPair keyPair = JFrogCryptoHelper.generateKeyPair();
        JwtAccessToken accessToken = JwtAccessTokenImpl.builder()
                .subject(randomServiceUser())
                .tokenId(UUID.randomUUID().toString())
                .issuer("someone")
                .scope(Collections.singletonList("the-scope"))
                .buildAndSign(keyPair.getPrivate(), TestUtils.createCertificate(keyPair));
        testApplication().pingRequest().bearerAuth(accessToken.getTokenValue()).expectUnauthorized().execute();
    }

    @Test
    public void testBearerAuthenticationInvalidToken() throws Exception {
        // A bearer value that is not a token at all must give 401.
        testApplication().pingRequest().bearerAuth("foo").expectUnauthorized().execute();
    }

    @Test
    public void testBearerAuthenticationTokenExpired() throws Exception {
        User user = randomAdminUser();
        userStorageService.saveUser(user);
        authenticationService.login(new UserPrincipal(ServiceId.fromFormattedName("jfrog-access@0"), user));
        String subjectName = randomServiceUser();
        ServiceId serviceId = SubjectFQN.fromFullyQualifiedName(subjectName).getServiceId();
        TokenSpec tokenSpec = TokenSpec.create()
                .scope(accessAdminScope(serviceId))
                .subject(subjectName)
                .expiresIn(1L)
                .refreshable(true);

        JwtAccessToken accessToken = tokenService.createToken(tokenSpec).getAccessToken();
        // The two-second sleep has to outlast the lifetime set by expiresIn(1) so the ping sees an
        // expired token and answers 401.
        Thread.sleep(2000L);
        testApplication().pingRequest().bearerAuth(accessToken.getTokenValue()).expectUnauthorized().execute();
    }

    @Test
    public void testUnsupportedAuthMethod() throws Exception {
        // An Authorization scheme other than Basic or Bearer is answered with 401.
        testApplication().pingRequest().header("Authorization", "Foo bar").expectUnauthorized().execute();
    }

    @Nonnull
    private List<String> accessAdminScope(ServiceId serviceId) {
        // Builds a one-element scope list from the service id's string form plus :admin.
        return Collections.singletonList(serviceId + ":admin");
    }

    private User randomAdminUser() {
        // Stores a hash of the fixed password made by the application's own encoder, so tests can
        // log in with the plain text password.
        String hashedPassword = passwordEncoder.encode("password");
        return UserImpl.builder()
                .username("user-" + UUID.randomUUID().toString())
                .role(Role.ADMIN)
                .password(hashedPassword)
                .build();
    }

    private static String randomUsername() {
        return "user" + UUID.randomUUID().toString();
    }

    private static String randomService() {
        return "service@" + ULID.random().toLowerCase();
    }

    private static String randomServiceUser() {
        // Composes a subject name of the form service@ plus a lowercased random ULID, then /users/
        // and user plus a random UUID.
        return randomServiceUser(randomService());
    }

    private static String randomServiceUser(String serviceId) {
        return serviceId + "/users/" + randomUsername();
    }

}
