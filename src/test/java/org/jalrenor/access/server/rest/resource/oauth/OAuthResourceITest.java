/*
 * Integration tests for the OAuth token REST endpoints: issuing tokens, refreshing them, checking
 * existence with HEAD, revoking by id with DELETE, revoking by token value with a form POST, and
 * listing tokens. Each test checks the HTTP response and, where a token comes back, parses the JWT
 * to compare its claims with what was requested. All request helpers read one shared `auth` field
 * for the Authorization header, so a test must call setAuthToDefaultAdminUser, setTokenAuth or
 * resetAuth before its requests; setup clears it before every test method. Class setup issues one
 * admin token that many tests use as their bearer credential. Helpers named ...Request return an
 * unexecuted RestRequest so a test can add status expectations, while the matching helpers without
 * that suffix execute the request and parse the JSON body into a Map.
 */
package org.jalrenor.access.server.rest.resource.oauth;

import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;

import org.jalrenor.access.AccessTestApplication;
import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.common.SubjectFQN;
import org.jalrenor.access.server.config.AccessConfigKeys;
import org.jalrenor.access.server.db.service.TokenStorageService;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.MoreAsserts;
import org.jalrenor.access.test.utils.rest.RestClient;
import org.jalrenor.access.test.utils.rest.RestRequest;
import org.jalrenor.access.test.utils.rest.RestResponse;
import org.jalrenor.access.token.JwtAccessToken;
import org.jalrenor.access.token.JwtAccessTokenImpl;
import org.jalrenor.access.util.JsonUtils;
import org.springframework.http.HttpStatus;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

import static javax.ws.rs.core.MediaType.APPLICATION_FORM_URLENCODED_TYPE;
import static javax.ws.rs.core.MediaType.APPLICATION_JSON_TYPE;
import static org.jalrenor.access.util.JsonUtils.asLong;
import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertNotNull;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

/**
 * Extends the shared integration base, which supplies testApplication() and startAccessApplication
 * used throughout.
 */
public class OAuthResourceITest extends AccessITestBase {

  /**
   * Authorization header value for every helper request; null after resetAuth, which is the state
   * the ...RequiresAuthentication tests run in.
   */
  private String auth;
  /**
   * Spring bean used to check storage directly, without going through the REST layer.
   */
  private TokenStorageService tokenStorageService;
  /**
   * Issued once per class with scope "<serviceId>:admin" and subject equal to the service id; its
   * bearer value and subject feed many tests.
   */
  private JwtAccessToken adminToken;

  /**
   * The same path is used for GET (list) here and for POST (create) as a literal in the create and
   * refresh helpers.
   */
  private static final String GET_TOKENS_PATH = "/api/v1/oauth/token";

  @BeforeClass()
  public void setupClass() throws Exception {
    // The bean lookup and the admin-user credentials must both be in place before
    // createAdminToken, because token creation sends the current `auth` value.
    tokenStorageService = testApplication().context().getBean(TokenStorageService.class);
    setAuthToDefaultAdminUser();

    // The generated id gives this class its own service identity for the admin token.
    ServiceId serviceId = ServiceId.generateUniqueId("service-x");
    adminToken = createAdminToken(serviceId);
  }

  @BeforeMethod()
  public void setup() throws Exception {
    // Clears credentials before each test, so a test that sets none sends its requests without
    // authentication.
    resetAuth();
  }

  /**
   * Tests token exists endpoint
   */
  @Test()
  public void testTokenExists() throws Exception {
    // Needed because setup has just cleared `auth`, and the HEAD check returns 401 rather than 200
    // or 404 without it.
    setAuthToDefaultAdminUser();
    assertTrue(restTokenExists(adminToken.getTokenId()));
    // An unknown id must map to 404, which restTokenExists turns into false.
    assertFalse(restTokenExists("non-existing-token-id"));
  }

  /**
   * Tests getting token exists endpoint - requires authentication
   */
  @Test()
  public void testTokenExistsRequiresAuthorization() throws Exception {
    // `auth` is still null from setup, so the HEAD request carries no credentials.
    restTokenExistsRequest(adminToken.getTokenId())
        .expectUnauthorized()
        .execute();
  }

  /**
   * Tests creating a new token with various parameters
   */
  @Test(dataProvider = "provideCreateToken")
  public void testCreateToken(Boolean useTokenAuth, String scope, String subject, Long expireIn, String payload, Boolean refreshable, String audience, MediaType mediaType) throws Exception {
    // The Boolean is unboxed inside setAuth, so every provider row must give true or false, never
    // null.
    setAuth(useTokenAuth);
    // Taken before the request so the issue time can be bracketed on both sides.
    long now = System.currentTimeMillis();

    RestResponse response = restCreateTokenRequest(
        testApplication(), "client_credentials", scope, subject, expireIn, payload, refreshable, audience, mediaType)
        .execute();
    // Parsed into a raw Map; values arrive as whatever JSON types JsonUtils produces.
    Map<String, Object> tokenDetails = JsonUtils.readValue(response.body(), Map.class);
    // Midpoint of the request window, e.g. start 10_000 ms and end 10_400 ms give 10_200 ms.
    long approximatedIssuedAt = now + (System.currentTimeMillis() - now) / 2;

    // Make sure we have an access token id in the response
    String tokenValue = (String)tokenDetails.get("access_token");
    // Null when the token is not refreshable; checked below against the requested flag.
    String refreshToken = (String)tokenDetails.get("refresh_token");

    // A null expiry in the request means the server applies the configured default, so the
    // expected value comes from the same config key.
    long effectiveExpiresIn = expireIn == null ?
        testApplication().testContext().config().getLong(AccessConfigKeys.tokenDefaultExpiry) :
        expireIn;
    // If expireIn value was 0, should get no "expires_in" field in response
    assertEquals(asLong(tokenDetails.get("expires_in")), effectiveExpiresIn <= 0 ? null : effectiveExpiresIn);

    // Expected token info
    assertEquals(tokenDetails.get("token_type"), "Bearer");
    // The response echoes the requested scope string unchanged, including spaces between multiple
    // scopes.
    assertEquals(tokenDetails.get("scope"), scope);

    // Decodes the returned JWT so its claims can be compared with the request values.
    JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(tokenValue);

    // Make sure that the token exists in storage
    assertTrue(tokenStorageService.findTokenById(accessToken.getTokenId()).isPresent());

    // Make sure refresh token was created
    assertEquals(refreshToken != null, Boolean.TRUE.equals(refreshable));

    // The requested subject, sent as "username", becomes the JWT subject.
    assertEquals(accessToken.getSubject(), subject);

    // If expireIn value was 0, should get no "expire" field in JWT
    if (effectiveExpiresIn <= 0) {
      // A zero expiry means the JWT carries no expiry at all.
      assertNull(accessToken.getExpiry());
    } else {
      // Due to expiry's precision of one second, we should make sure it's within the right time range
      long expectedExpiry = approximatedIssuedAt / 1000 * 1000 + effectiveExpiresIn * 1000;
      // The midpoint is truncated to whole seconds before adding the lifetime; e.g. 12_345_678 ms
      // with 300 s gives 12_645_000 ms, accepted from 12_644_500 to 12_646_500, which absorbs the
      // request duration and the one-second precision.
      MoreAsserts.assertBetween(accessToken.getExpiry(), expectedExpiry - 500, expectedExpiry + 1500);
    }

    // Payload round-trips unchanged; a null request payload must stay null in the JWT.
    assertEquals(accessToken.getPayload(), payload);
    // The scope claim is a list; joining it with single spaces must rebuild the space-separated
    // request string.
    assertEquals(String.join(" ", accessToken.getScope()), scope);
    // Compared as sets because the audience order in the JWT is not checked.
    assertEquals(Sets.newHashSet(accessToken.getAudience()), getExpectedAudience(useTokenAuth, audience));
  }

  /**
   * Chooses between bearer auth with the class admin token and the default admin user credentials.
   */
  private void setAuth(Boolean useTokenAuth) {
    if (useTokenAuth) {
      setTokenAuth(adminToken.getTokenValue());
    } else {
      setAuthToDefaultAdminUser();
    }
  }

  /**
   * Explicit audience is split on single spaces, e.g. "a@1 b@2" gives {"a@1", "b@2"}; without it,
   * bearer auth expects the admin token's subject and default admin auth expects the server id's
   * formatted name.
   */
  Set<String> getExpectedAudience( Boolean useTokenAuth, String audience) {
    if (audience != null) {
      return Sets.newHashSet(audience.split(" "));
    } else if (useTokenAuth) {
      return Sets.newHashSet(adminToken.getSubject());
    } else {
      return Collections.singleton(testApplication().testContext().serverId().getFormattedName());
    }
  }

  /**
   * Columns match testCreateToken: auth type, scope, subject, expiry seconds (0 for none, null for
   * default), payload, refreshable, audience, media type. Each group repeats the same cases for
   * form and JSON bodies, and only rows using default admin auth set an explicit audience.
   */
  @DataProvider()
  public static Object[][] provideCreateToken() {
    return new Object[][]{
        {false, "some-scope", "my-service@7/users/user7", 0L, null, false, null, APPLICATION_FORM_URLENCODED_TYPE},

        {false, "some-scope", "my-service@7", null, null, false, null, APPLICATION_FORM_URLENCODED_TYPE},

        {false, "some-scope", "my-service@7",7L,  null, false, null, APPLICATION_FORM_URLENCODED_TYPE},

        // Payload provided
        {false, "some-scope", "my-service@7/users/user7", 0L, "some payload", false, null, APPLICATION_FORM_URLENCODED_TYPE},

        // Refreshable
        {false, "some-scope", "my-service@7/users/user7", 0L, null, true, null, APPLICATION_FORM_URLENCODED_TYPE},

        {false, "some-scope", "my-service@7/users/user7", 0L, null, true, "some-other-service@123", APPLICATION_FORM_URLENCODED_TYPE},

        // Non-empty expire_in
        {false, "some-scope1 some-scope2", "my-service@7/users/user7", 300L, "some other payload", true, "some-other-service@123 some-other-service@456", APPLICATION_FORM_URLENCODED_TYPE},

        {false, "some-scope", "my-service@7/users/user7", 0L, null, false, null, APPLICATION_JSON_TYPE},

        {false, "some-scope", "my-service@7", null, null, false, null, APPLICATION_JSON_TYPE},

        {false, "some-scope", "my-service@7",7L,  null, false, null, APPLICATION_JSON_TYPE},

        // Payload provided
        {false, "some-scope", "my-service@7/users/user7", 0L, "some payload", false, null, APPLICATION_JSON_TYPE},

        // Refreshable
        {false, "some-scope", "my-service@7/users/user7", 0L, null, true, null, APPLICATION_JSON_TYPE},

        // Empty expire_in - use default some seconds from now
        {false, "some-scope", "my-service@7/users/user7", null, null, true, "some-other-service@123", APPLICATION_JSON_TYPE},

        // Non-empty expire_in
        {false, "some-scope1 some-scope2", "my-service@7/users/user7", 300L, "some other payload", true, "some-other-service@123 some-other-service@456", APPLICATION_JSON_TYPE},

        {true, "some-scope", "my-service@7/users/user7", 0L, null, false, null, APPLICATION_FORM_URLENCODED_TYPE},

        {true, "some-scope", "my-service@7", null, null, false, null, APPLICATION_FORM_URLENCODED_TYPE},

        {true, "some-scope", "my-service@7",7L,  null, false, null, APPLICATION_FORM_URLENCODED_TYPE},

        // Payload provided
        {true, "some-scope", "my-service@7/users/user7", 0L, "some payload", false, null, APPLICATION_FORM_URLENCODED_TYPE},

        // Refreshable
        {true, "some-scope", "my-service@7/users/user7", 0L, null, true, null, APPLICATION_FORM_URLENCODED_TYPE},

        {true, "some-scope", "my-service@7/users/user7", 0L, null, false, null, APPLICATION_JSON_TYPE},

        {true, "some-scope", "my-service@7", null, null, false, null, APPLICATION_JSON_TYPE},

        {true, "some-scope", "my-service@7",7L,  null, false, null, APPLICATION_JSON_TYPE},

        // Payload provided
        {true, "some-scope", "my-service@7/users/user7", 0L, "some payload", false, null, APPLICATION_JSON_TYPE},

        // Refreshable
        {true, "some-scope", "my-service@7/users/user7", 0L, null, true, null, APPLICATION_JSON_TYPE},
    };
  }

  @Test
  public void testCreateTokenWithoutExplicitSubjectCreatesTokenWithTheServiceAsSubject() throws Exception {
    // Use admin service token for authentication
    setTokenAuth(adminToken.getTokenValue());

    // A null subject makes createTokenForm omit the "username" field entirely.
    String subject = null;
    // Issue a token and set username field to empty (null value)
    RestResponse response = restCreateTokenRequest(GrantType.ClientCredentials.getSignature(), "some-scope", subject, null, null, false, null).execute();
    // Make sure we have an access token id in the response
    Map responseData = JsonUtils.readValue(response.body(), Map.class);
    // Raw Map here since only one field is read.
    String tokenValue = (String)responseData.get("access_token");

    JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(tokenValue);
    // With no subject given, the token's subject falls back to the authenticating service's
    // subject.
    assertEquals(accessToken.getSubject(), adminToken.getSubject());
  }

  /**
   * An unrecognised grant_type must be rejected with the status and error string that
   * TokenResponseErrorCode defines for it.
   */
  @Test
  public void testCreateTokenInvalidGrantType() throws Exception {
    // Use admin service token for authentication
    setTokenAuth(adminToken.getTokenValue());

    // Issue a token with invalid grant type
    RestResponse response = restCreateTokenRequest("foo", "some-scope", "my-service@7/users/user7", null, null, false, null)
        .expectStatus(TokenResponseErrorCode.UnsupportedGrantType.getResponseCode())
        .execute();
    // The error body uses the "error" field, as token error responses do here.
    Map responseData = JsonUtils.readValue(response.body(), Map.class);
    // Error "unsupported_grant_type" should be returned
    assertEquals(responseData.get("error"), TokenResponseErrorCode.UnsupportedGrantType.getErrorMessage());
  }

  /**
   * A negative expires_in is an invalid request, whereas 0 is accepted elsewhere and means no
   * expiry.
   */
  @Test
  public void testCreateTokenInvalidExpireIn() throws Exception {
    // Use admin service token for authentication
    setTokenAuth(adminToken.getTokenValue());

    // Issue a token with a negative expires_in
    RestResponse response = restCreateTokenRequest(GrantType.ClientCredentials.getSignature(), "some-scope", "my-service@7/users/user7", -3600L, null, false, null)
        .expectStatus(TokenResponseErrorCode.InvalidRequest.getResponseCode())
        .execute();
    // Parses the error body to compare the "error" code.
    Map responseData = JsonUtils.readValue(response.body(), Map.class);
    // Error "invalid_request" should be returned
    assertEquals(responseData.get("error"), TokenResponseErrorCode.InvalidRequest.getErrorMessage());
  }

  /**
   * The Java literal sends the text an\invalid\scope, whose backslashes the server must reject as
   * a scope.
   */
  @Test
  public void testCreateTokenInvalidScope() throws Exception {
    // Use admin service token for authentication
    setTokenAuth(adminToken.getTokenValue());

    // Issue a token with invalid scope
    RestResponse response = restCreateTokenRequest(GrantType.ClientCredentials.getSignature(), "an\\invalid\\scope", "my-service@7/users/user7", null, null, false, null)
        .expectStatus(TokenResponseErrorCode.InvalidScope.getResponseCode())
        .execute();
    // Parses the error body to compare the "error" code.
    Map responseData = JsonUtils.readValue(response.body(), Map.class);
    // Error "invalid_scope" should be returned
    assertEquals(responseData.get("error"), TokenResponseErrorCode.InvalidScope.getErrorMessage());
  }

  /**
   * Tests creating a new token without authentication - should return 401
   */
  @Test
  public void testCreateTokenRequiresAuthentication() throws Exception {
    // `auth` is null from setup, so this create request is sent without credentials.
    restCreateTokenRequest(GrantType.ClientCredentials.getSignature(), "some scope", "myservice@123/foo/bar", null, null, false, null)
        .expectUnauthorized()
        .execute();
  }

  /**
   * Tests refresh token
   */
  @Test
  public void testRefreshToken() throws Exception {
    // Use admin service token for authentication
    setTokenAuth(adminToken.getTokenValue());

    // Refreshable with an explicit lifetime so the refresh below has a refresh token and a
    // distinct expiry to compare.
    Map<String, Object> tokenDetails = restCreateToken("api:1 api:2", "my-service@7/users/user7", 3600L, "the payload", true, null);
    // Compared with an autoboxed int, so the parsed value must be an Integer here, unlike
    // testCreateToken which normalises with asLong.
    assertEquals(tokenDetails.get("expires_in"), 3600);

    assertNotNull(tokenDetails.get("refresh_token"));
    assertEquals(tokenDetails.get("token_type"), "Bearer");

    String tokenValue = (String)tokenDetails.get("access_token");
    JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(tokenValue);
    // Space-separated scopes come back as an ordered list in the JWT.
    assertEquals(accessToken.getScope(), Arrays.asList("api:1", "api:2"));
    assertEquals(accessToken.getSubject(), "my-service@7/users/user7");
    assertEquals(accessToken.getPayload(), "the payload");

    // Confirms the first token is stored before refreshing, so its absence afterwards shows the
    // refresh removed it.
    assertTrue(restTokenExists(accessToken.getTokenId()));

    String refreshToken = (String)tokenDetails.get("refresh_token");
    // Refresh sends new scope, payload and lifetime; the result reflects these rather than the
    // original token's values.
    Map<String, Object> refreshedTokenDetails = restRefreshToken(refreshToken, "api:3 api:4", "my-service@7/users/user7", 1200L, "the new payload", true, null);
    assertEquals(refreshedTokenDetails.get("expires_in"), 1200);

    assertNotNull(refreshedTokenDetails.get("refresh_token"));
    assertEquals(refreshedTokenDetails.get("token_type"), "Bearer");

    String refreshedTokenValue = (String)refreshedTokenDetails.get("access_token");
    JwtAccessToken refreshedAccessToken = JwtAccessTokenImpl.parseTokenValue(refreshedTokenValue);
    assertEquals(refreshedAccessToken.getScope(), Arrays.asList("api:3", "api:4"));
    // No audience was sent, so it defaults to the bearer's subject, the same rule as
    // getExpectedAudience.
    assertEquals(refreshedAccessToken.getAudience(), Collections.singletonList(adminToken.getSubject()));
    assertEquals(refreshedAccessToken.getSubject(), "my-service@7/users/user7");
    assertEquals(refreshedAccessToken.getPayload(), "the new payload");
    // A refresh issues a new token id instead of reusing the old one.
    assertNotEquals(refreshedAccessToken.getTokenId(), accessToken.getTokenId());

    // The original token must be gone after the refresh
    assertFalse(restTokenExists(accessToken.getTokenId()));
  }

  /**
   * Tests refreshing a token without authentication - should return 401
   */
  @Test
  public void testRefreshTokenRequiresAuthentication() throws Exception {
    // Sent with no credentials because setup cleared `auth`.
    restRefreshTokenRequest("the-refresh-token", "some scope", "myservice@123/foo/bar", null, null, false,null)
        .expectUnauthorized()
        .execute();
  }

  /**
   * Tests revoking an existing token
   */
  @Test
  public void testRevokeTokenById() throws Exception {
    // Default admin user credentials are used for both creating and revoking.
    setAuthToDefaultAdminUser();
    // This function will fail on assert if the token was not created successfully
    Map<String, Object> tokenDetails = restCreateToken("my-service@7:perm", "my-service@7/users/user7", null, null, false, null);
    // Make sure we have an access token id in the response
    String tokenValue = (String)tokenDetails.get("access_token");
    // Only the token id is needed, for the existence checks and the DELETE.
    JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(tokenValue);

    // Make sure exists
    assertTrue(restTokenExists(accessToken.getTokenId()));

    // Fails the test unless the DELETE answers 204 No Content.
    restRevokeTokenById(accessToken.getTokenId());

    // Make sure does not exist
    assertFalse(restTokenExists(accessToken.getTokenId()));
  }

  /**
   * Tests revoking a non-admin token while using non-admin token authentication
   */
  @Test
  public void testRevokeTokenByIdUsingNonAdminTokenAuth() throws Exception {
    // Creates a token whose audience is its own subject, then authenticates with that token.
    setAuthToDefaultAdminUser();
    // This function will fail on assert if the token was not created successfully
    Map<String, Object> tokenDetails = restCreateToken("api:*", "my-service@7/users/user7", null, null, false, "my-service@7/users/user7");
    // Make sure we have an access token id in the response
    String tokenValue = (String)tokenDetails.get("access_token");
    // The parsed id is used for the existence check and for the revoke attempt.
    JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(tokenValue);

    // Make sure exists
    assertTrue(restTokenExists(accessToken.getTokenId()));

    // Use the non-admin token to authenticate
    setTokenAuth(tokenValue);

    // The non-admin token is refused when revoking itself by id.
    restRevokeTokenByIdRequest(accessToken.getTokenId())
        .expectUnauthorized()
        .execute();

  }

  /**
   * Tests revoking a token without any authentication
   */
  @Test
  public void testRevokeTokenByIdUsingAnonymous() throws Exception {
    // Admin credentials are needed to create the token and to confirm it exists.
    setAuthToDefaultAdminUser();
    // This function will fail on assert if the token was not created successfully
    Map<String, Object> tokenDetails = restCreateToken("api:*", "my-service@7/users/user7", null, null, false, null);
    // Make sure we have an access token id in the response
    String tokenValue = (String)tokenDetails.get("access_token");
    // The parsed id is reused after credentials are cleared.
    JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(tokenValue);

    // Make sure exists
    assertTrue(restTokenExists(accessToken.getTokenId()));

    // Use no authentication at all
    resetAuth();

    // With `auth` cleared, the DELETE must be refused as unauthenticated.
    restRevokeTokenByIdRequest(accessToken.getTokenId())
        .expectUnauthorized()
        .execute();
  }

  /**
   * Tests revoking a token by id - requires authentication
   */
  @Test
  public void testRevokeTokenByIdRequiresAuthentication() throws Exception {
    // No credentials, so even a made-up id returns 401 before any lookup result is visible.
    restRevokeTokenByIdRequest("token-id")
        .expectUnauthorized()
        .execute();
  }

  /**
   * Tests revoking an existing token by access or refresh token
   */
  @Test(dataProvider = "provideTokenTypeAndHintForRevoke")
  public void testRevokeTokenByAccessOrRefreshToken(TokenType tokenTypeToUse, String tokenTypeHint) throws Exception {
    // Refreshable so that a refresh token is available when the provider row picks it.
    setTokenAuth(adminToken.getTokenValue());
    // This function will fail on assert if the token was not created successfully
    Map<String, Object> tokenDetails = restCreateToken("some scope", "my-service@7/users/user7", null, null, true, null);
    // Make sure we have an access token id in the response
    String tokenValue = (String)tokenDetails.get("access_token");
    // Present because the token was created refreshable; used when the row selects RefreshToken.
    String refreshToken = (String)tokenDetails.get("refresh_token");
    JwtAccessToken accessToken = JwtAccessTokenImpl.parseTokenValue(tokenValue);

    // Make sure exists
    assertTrue(restTokenExists(accessToken.getTokenId()));

    String token;
    // Selects which value is sent as "token"; the hint from the provider may not match the value's
    // real type.
    switch (tokenTypeToUse) {
      case AccessToken:
        token = accessToken.getTokenValue();
        break;

      case RefreshToken:
        token = refreshToken;
        break;

      default:
        // Only reached for a TokenType value the switch does not handle; the provider supplies
        // just the two handled ones.
        throw new IllegalStateException("BUG IN THE TEST");
    }

    // Revoking either the access or the refresh token, under any hint, must remove the access
    // token from storage.
    Map responseData = restRevokeToken(token, tokenTypeHint);
    // Make sure was actually removed from storage
    assertFalse(restTokenExists(accessToken.getTokenId()));

    // Revoke returns a code/message body rather than the OAuth error format.
    assertEquals(responseData.get("code"), "OK");
    assertEquals(responseData.get("message"), "Token revoked");
  }

  /**
   * Tests revoking a non-existing token returns NOT_FOUND
   */
  @Test
  public void testRevokeTokenByAccessOrRefreshTokenTokenNotFound() throws Exception {
    // Admin bearer, so the only failure cause left is the unknown token value.
    setTokenAuth(adminToken.getTokenValue());

    // No explicit status expectation is set, and the test reads the body's code and message.
    Map responseData = restRevokeToken("non-existing-token", null);

    // A missing token is reported through the body's "code" field.
    assertEquals(responseData.get("code"), "NOT_FOUND");
    assertEquals(responseData.get("message"), "Token not found");
  }

  /**
   * Pairs each token type with no hint, the matching hint and the other type's hint; all six are
   * expected to succeed.
   */
  @DataProvider()
  public static Object[][] provideTokenTypeAndHintForRevoke() {
    return new Object[][] {
        {TokenType.AccessToken, null},
        {TokenType.AccessToken, "access_token"},
        {TokenType.AccessToken, "refresh_token"},
        {TokenType.RefreshToken, null},
        {TokenType.RefreshToken, "access_token"},
        {TokenType.RefreshToken, "refresh_token"},
    };
  }

  /**
   * Tests revoking an existing token by access or refresh token - 'token' is required
   */
  @Test
  public void testRevokeTokenByAccessOrRefreshTokenWithTokenNotSpecified() throws Exception {
    // Admin bearer, so the rejection comes from the missing token field.
    setTokenAuth(adminToken.getTokenValue());

    // Sends a null token and a null hint, expecting the invalid-request status.
    RestResponse response = restRevokeTokenRequest(null, null)
        .expectStatus(TokenResponseErrorCode.InvalidRequest.getResponseCode())
        .execute();
    // Parses the OAuth error body.
    Map responseData = JsonUtils.readValue(response.body(), Map.class);
    assertEquals(responseData.get("error"), TokenResponseErrorCode.InvalidRequest.getErrorMessage());
    // Error description should be for "token is required"
    assertEquals(responseData.get("error_description"), "token is required");
  }

  /**
   * Tests revoking an existing token by access or refresh token - 'token' is required
   */
  @Test
  public void testRevokeTokenByAccessOrRefreshTokenWithNullEntity() throws Exception {
    // Admin bearer, so the only fault is the absent body.
    setTokenAuth(adminToken.getTokenValue());

    // Posts with no entity at all, unlike restRevokeTokenRequest which always sends a form.
    RestResponse response = testApplication().rest().post("/api/v1/oauth/token/revoke")
        .header("Authorization", auth)
        .expectBadRequest()
        .execute();
    // Same error fields as the null-token case.
    Map responseData = JsonUtils.readValue(response.body(), Map.class);
    assertEquals(responseData.get("error"), TokenResponseErrorCode.InvalidRequest.getErrorMessage());
    // Error description should be for "token is required"
    assertEquals(responseData.get("error_description"), "token is required");
  }

  /**
   * Tests revoking an existing token by access or refresh token - 'token_type_hint' must be access or refresh
   */
  @Test
  public void testRevokeTokenByAccessOrRefreshTokenWithInvalidTokenTypeHint() throws Exception {
    // Admin bearer, so the rejection comes from the hint value.
    setTokenAuth(adminToken.getTokenValue());

    // The hint is checked even though the token value does not exist.
    RestResponse response = restRevokeTokenRequest("some-token-value", "not-a-real-hint")
        .expectStatus(TokenResponseErrorCode.InvalidRequest.getResponseCode())
        .execute();
    // Parses the OAuth error body.
    Map responseData = JsonUtils.readValue(response.body(), Map.class);
    assertEquals(responseData.get("error"), TokenResponseErrorCode.InvalidRequest.getErrorMessage());
    // Error description should name the unsupported token type
    assertEquals(responseData.get("error_description"), "Token type is not supported: not-a-real-hint");
  }

  /**
   * Tests revoking an existing token by access or refresh Requires authentication
   */
  @Test
  public void testRevokeTokenByAccessOrRefreshTokenRequiresAuthentication() throws Exception {
    // No credentials, so the revoke by token value must be refused.
    restRevokeTokenRequest("the-token", null)
        .expectUnauthorized()
        .execute();
  }

  /**
   * Test getting token infos
   */
  @Test
  public void testGetTokenInfos() throws Exception {
    // Starts a separate application instance keyed by an anonymous subclass's class object and
    // closes it at the end; the empty-list assertions below depend on this instance's storage
    // starting empty. The shared `auth` field still supplies credentials for requests to it.
    try (AccessTestApplication testApplication = startAccessApplication(new OAuthResourceITest(){}.getClass())) {
      // No token presented
      testApplication.rest().get(GET_TOKENS_PATH).expectUnauthorized().execute();

      // Set authentication to default admin user
      setAuthToDefaultAdminUser();

      // Make sure we have no tokens
      List tokens = getTokenInfos(testApplication);
      // The default admin user sees no tokens at this point.
      assertEquals(tokens.size(), 0);

      // Create 2 admin tokens for 2 versions of my-service
      ServiceId serviceId1 = new ServiceId("my-service", "123");
      // Admin tokens are created with the default admin credentials set just above.
      JwtAccessToken adminToken1 = createAdminToken(testApplication, serviceId1);
      ServiceId serviceId2 = new ServiceId("my-service", "456");
      // A second version of the same service, used later to show its tokens are kept apart.
      JwtAccessToken adminToken2 = createAdminToken(testApplication, serviceId2);

      // Use token of my-service@123
      setTokenAuth(adminToken1.getTokenValue());

      // Make sure we still have no tokens
      tokens = getTokenInfos(testApplication);
      // The admin tokens themselves do not show up for the token of my-service@123.
      assertEquals(tokens.size(), 0);

      // Create 2 tokens for my-service@123
      String tokenValue = (String)restCreateToken(testApplication, "the-scope", new SubjectFQN(serviceId1, "1").toString(), 0L, null, false, null).get("access_token");
      // Zero expiry, not refreshable; checked later as having no expiry.
      JwtAccessToken accessToken1 = JwtAccessTokenImpl.parseTokenValue(tokenValue);

      tokens = getTokenInfos(testApplication);
      // The token just issued under adminToken1's credentials is now listed.
      assertEquals(tokens.size(), 1);

      // 100 seconds and refreshable, so this listing entry must show an expiry and refreshable
      // true.
      tokenValue = (String)restCreateToken(testApplication, "the-scope", new SubjectFQN(serviceId1, "2").toString(), 100L, null, true, null).get("access_token");
      JwtAccessToken accessToken2 = JwtAccessTokenImpl.parseTokenValue(tokenValue);

      // Create another token for my-service@456
      setTokenAuth(adminToken2.getTokenValue());
      // Issued under adminToken2; its value is not kept, since it only has to be absent from the
      // next listing.
      restCreateToken(testApplication, "the-scope", new SubjectFQN(serviceId2, "1").toString(), null, null, false, null).get("access_token");

      // Switch back to token of my-service@123
      setTokenAuth(adminToken1.getTokenValue());

      // Make sure we got the 2 tokens for my-service@123
      tokens = getTokenInfos(testApplication);
      // Three tokens were issued by service tokens but only the two issued under adminToken1 are
      // expected when listing with it.
      assertEquals(tokens.size(), 2);

      // Indexes the listing by "token_id"; Collectors.toMap throws if two entries share an id.
      Map<?, ?> tokenById = (Map)tokens.stream()
          .collect(Collectors.toMap(token -> ((Map)token).get("token_id"), Function.identity()));

      Map token1 = (Map)tokenById.get(accessToken1.getTokenId());
      assertEquals(token1.get("subject"), accessToken1.getSubject());
      // The issuer is the subject of the token that authenticated the create request.
      assertEquals(token1.get("issuer"), adminToken1.getSubject());
      assertNotNull(token1.get("issued_at"));
      assertEquals(token1.get("refreshable"), false);
      // A zero-expiry token is listed with no expiry value.
      assertNull(token1.get("expiry"));

      Map token2 = (Map)tokenById.get(accessToken2.getTokenId());
      assertEquals(token2.get("subject"), accessToken2.getSubject());
      assertEquals(token2.get("issuer"), adminToken1.getSubject());
      assertNotNull(token2.get("issued_at"));
      assertEquals(token2.get("refreshable"), true);
      // The 100-second token is listed with an expiry.
      assertNotNull(token2.get("expiry"));
    }
  }

  /**
   * Test getting tokens - requires authentication
   */
  @Test()
  public void testGetTokenInfosRequiresAuthentication() throws Exception {
    // `auth` is unused here; the GET carries no header, so it must get 401.
    testApplication().rest().get(GET_TOKENS_PATH).expectUnauthorized().execute();
  }

  /**
   * Calls GET on the given instance with the current `auth` and returns the raw "tokens" list from
   * the body.
   */
  private List getTokenInfos(AccessTestApplication testApplication) {
    // Uses the instance passed in rather than testApplication(), which testGetTokenInfos needs for
    // its separate instance.
    RestResponse response = testApplication.rest().get(GET_TOKENS_PATH).header("Authorization", auth).execute();
    Map responseData = JsonUtils.readValue(response.body(), Map.class);
    return (List)responseData.get("tokens");
  }

  /**
   * Issues against the class's default application.
   */
  private JwtAccessToken createAdminToken(ServiceId serviceId) {
    return createAdminToken(testApplication(), serviceId);
  }

  /**
   * Scope is the service id's string form followed by ":admin" and the subject is the same string
   * form; the request uses whatever `auth` is set, so admin credentials must be in place first.
   */
  private JwtAccessToken createAdminToken(AccessTestApplication testApplication, ServiceId serviceId) {
    String tokenValue = (String)restCreateToken(testApplication, serviceId + ":" + "admin", serviceId.toString(), null, null, false, null).get("access_token");
    return JwtAccessTokenImpl.parseTokenValue(tokenValue);
  }

  /**
   * Issues against the default application using the current `auth`.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> restCreateToken(String scope, String subject, Long expireIn, String payload, boolean refreshable, String audience) {
    return restCreateToken(testApplication(), scope, subject, expireIn, payload, refreshable, audience);
  }

  /**
   * The unchecked suppression covers returning the raw Map parsed from JSON as Map<String,
   * Object>; the grant type is fixed to client_credentials and the body is form-encoded.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> restCreateToken(AccessTestApplication testApplication, String scope, String subject, Long expireIn, String payload, boolean refreshable, String audience) {
    RestResponse response = restCreateTokenRequest(testApplication, "client_credentials", scope, subject, expireIn, payload, refreshable, audience).execute();
    return JsonUtils.readValue(response.body(), Map.class);
  }

  /**
   * Lets tests pass an arbitrary grant type, including invalid ones, against the default
   * application.
   */
  private RestRequest restCreateTokenRequest(String grantType, String scope, String subject, Long expireIn, String payload, boolean refreshable, String audience) {
    return restCreateTokenRequest(testApplication(), grantType, scope, subject, expireIn, payload, refreshable, audience);
  }

  /**
   * Defaults the body to form encoding.
   */
  private RestRequest restCreateTokenRequest(AccessTestApplication testApplication, String grantType, String scope, String subject, Long expireIn, String payload, boolean refreshable, String audience) {
    return restCreateTokenRequest(testApplication, grantType, scope, subject, expireIn, payload, refreshable, audience, APPLICATION_FORM_URLENCODED_TYPE);
  }

  /**
   * Builds the body by media type and returns the request unexecuted.
   */
  private RestRequest restCreateTokenRequest(AccessTestApplication testApplication, String grantType, String scope, String subject, Long expireIn, String payload, boolean refreshable, String audience, MediaType mediaType) {
    Entity<?> entity;
    // Matches on the exact media type string, so a MediaType carrying parameters such as a charset
    // falls to the default branch and throws.
    switch (mediaType.toString()) {
      case "application/x-www-form-urlencoded":
        // Form fields with null values are dropped inside createTokenForm.
        Form form = createTokenForm(grantType, scope, subject, expireIn, payload, refreshable, audience);
        entity = Entity.form(form);
        break;
      case "application/json":
        // Double-brace initialised map; unlike the form path, keys with null values stay in the
        // map, and "refreshable" stays a boolean instead of a string.
        Map<String, Object> data = new HashMap<String, Object>(){
          {
            put("grant_type", grantType);
            put("scope", scope);
            put("username", subject);
            put("expires_in", expireIn);
            put("payload", payload);
            put("refreshable", refreshable);
            put("audience", audience);
          }
        };
        // Serialised as JSON with the given media type.
        entity = Entity.entity(data, mediaType);
        break;
      default:
        throw new IllegalStateException("Unexpected media type: " + mediaType);
    }
    // Content-Type is set explicitly to match the body, and Authorization carries the current
    // `auth` value.
    return testApplication
        .rest().post("/api/v1/oauth/token")
        .entity(entity)
        .header("Content-Type", mediaType.toString())
        .header("Authorization", auth);
  }

  /**
   * The unchecked suppression covers returning the raw parsed Map; this executes the refresh and
   * parses its JSON body.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> restRefreshToken(String refreshToken, String scope, String subject, Long expireIn, String payload, boolean refreshable, String audience) {
    RestResponse response = restRefreshTokenRequest(refreshToken, scope, subject, expireIn, payload, refreshable, audience).execute();
    return JsonUtils.readValue(response.body(), Map.class);
  }

  /**
   * Refresh always goes as a form with grant_type "refresh_token", the same endpoint as creation,
   * plus the refresh token field.
   */
  private RestRequest restRefreshTokenRequest(String refreshToken, String scope, String subject, Long expireIn, String payload, boolean refreshable, String audience) {
    Form form = createTokenForm("refresh_token", scope, subject, expireIn, payload, refreshable, audience);
    // Appended after the common fields built by createTokenForm.
    form.param("refresh_token", refreshToken);

    return testApplication()
        .rest().post("/api/v1/oauth/token")
        .entity(Entity.form(form))
        .header("Authorization", auth);
  }

  /**
   * grant_type, scope and refreshable are always added, refreshable as "true" or "false";
   * username, payload, expires_in and audience are added only when non-null. The expiry becomes a
   * decimal string, e.g. 300L gives "300".
   */
  private Form createTokenForm(String grantType, String scope, String subject, Long expireIn, String payload, boolean refreshable, String audience) {
    Form form = new Form()
        .param("grant_type", grantType)
        .param("scope", scope)
        .param("refreshable", ""+refreshable);

    if (subject != null) {
      form.param("username", subject);
    }

    if (payload != null) {
      form.param("payload", payload);
    }
    if (expireIn != null) {
      form.param("expires_in", "" + expireIn);
    }

    if(audience != null){
      form.param("audience", audience);
    }
    return form;
  }

  /**
   * Fails unless the DELETE answers 204 No Content.
   */
  private void restRevokeTokenById(String tokenId) {
    restRevokeTokenByIdRequest(tokenId).expectNoContent().execute();
  }

  /**
   * The id is concatenated into the path as given, without URL encoding.
   */
  private RestRequest restRevokeTokenByIdRequest(String tokenId) {
    return testApplication()
        .rest().delete("/api/v1/oauth/token/" + tokenId)
        .header("Authorization", auth);
  }

  /**
   * Executes with no explicit status expectation and returns the parsed body, so callers check
   * success through its fields.
   */
  private Map restRevokeToken(String token, String tokenTypeHint) {
    RestResponse response = restRevokeTokenRequest(token, tokenTypeHint).execute();
    return JsonUtils.readValue(response.body(), Map.class);
  }

  /**
   * Form-encoded body with "token" and "token_type_hint" fields, posted to the revoke endpoint
   * with the current `auth`.
   */
  private RestRequest restRevokeTokenRequest(String token, String tokenTypeHint) {
    Form form = new Form("token", token)
        .param("token_type_hint", tokenTypeHint);

    return testApplication()
        .rest().post("/api/v1/oauth/token/revoke")
        .entity(Entity.form(form))
        .header("Authorization", auth);
  }

  /**
   * Accepts any status so a 404 does not fail the request, then maps 200 to true and 404 to false;
   * any other status, such as 401 when `auth` is unset, throws.
   */
  private boolean restTokenExists(String tokenId) {
    RestResponse response = restTokenExistsRequest(tokenId).expectAnyStatus().execute();
    if (response.status() == HttpStatus.OK.value()) {
      return true;
    } else if (response.status() == HttpStatus.NOT_FOUND.value()) {
      return false;
    }

    throw new RuntimeException("Unexpected response status: " + response.status() + ", expecting one of: " + HttpStatus.OK.value() + ", " + HttpStatus.NOT_FOUND.value());
  }

  /**
   * HEAD to /api/v1/oauth/token/{id} with the current `auth`.
   */
  private RestRequest restTokenExistsRequest(String tokenId) {
    return testApplication().rest().head("/api/v1/oauth/token/"+tokenId).header("Authorization", auth);
  }

  /**
   * Default admin user credentials from RestClient.
   */
  private void setAuthToDefaultAdminUser() {
    auth = RestClient.defaultAdminAuth();
  }

  /**
   * Clears credentials so later requests are sent unauthenticated.
   */
  private void resetAuth() {
    this.auth = null;
  }

  /**
   * Bearer header built from a raw token value.
   */
  private void setTokenAuth(String tokenValue) {
    auth = RestClient.bearerAuth(tokenValue);
  }
}
