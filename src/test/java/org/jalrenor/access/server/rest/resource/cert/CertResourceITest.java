/*
 * Integration tests for the certificate REST endpoints: reading the root certificate anonymously,
 * and asking the server to create and sign a certificate for a freshly generated public key. The
 * auth field holds the Authorization header value that the request helper sends. setup clears it
 * before every test, and a test switches to the default admin only around the call that needs it.
 * A signed certificate passes when it verifies against the public key of the root certificate
 * fetched over REST. The root certificate itself is checked against the CertificateService bean in
 * the application context.
 */
package org.jalrenor.access.server.rest.resource.cert;

import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Map;

import javax.ws.rs.client.Entity;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestClient;
import org.jalrenor.access.test.utils.rest.RestRequest;
import org.jalrenor.access.test.utils.rest.RestResponse;
import org.jalrenor.security.crypto.JFrogCryptoHelper;
import org.testng.Assert;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class CertResourceITest extends AccessITestBase {

    /**
     * Header value used by restCreateAndSignCertificateRequest; it stays null unless
     * useDefaultAdmin() ran earlier in the same test.
     */
    private String auth;

    /**
     * Runs before each test so an admin header set by one test cannot carry over into the next.
     */
    @BeforeMethod
    public void setup() throws Exception {
        resetAuth();
    }

    @Test
    public void testGetRootCertificate() throws Exception {
        // Sent with no Authorization header; the body is the base64 text of the encoded
        // certificate.
        RestResponse response = testApplication().rest()
                .get("/api/v1/cert/root")
                .execute();
        String certBase64 = response.bodyAsString();

        // check that the returned certificate matches the one held by the certificate service
        CertificateService certificateService = testApplication().context().getBean(CertificateService.class);
        Certificate certificate = certificateService.getRootCertificate();

        // Compares the decoded bytes with getEncoded() of the service's certificate, so the REST
        // result must be the same certificate and not just an equal-looking string.
        Assert.assertEquals(Base64.getDecoder().decode(certBase64), certificate.getEncoded());
    }

    @Test
    public void testCreateAndSignCertificate() throws Exception {
        ServiceId serviceId = new ServiceId("foo", "bar");
        KeyPair subKeyPair = JFrogCryptoHelper.generateKeyPair();

        useDefaultAdmin();
        // The "l" suffix makes a long literal, which is boxed to the Long parameter; the test does
        // not define the unit of expiry.
        String certString = restCreateAndSignCertificate(serviceId, subKeyPair.getPublic(), 3600l);

        // Clears the header so that any later request built through the helper is anonymous again.
        resetAuth();
        Assert.assertNotNull(certString);
        ByteArrayInputStream certStream = new ByteArrayInputStream(Base64.getDecoder().decode(certString));
        Certificate cert = CertificateFactory.getInstance("X509")
                .generateCertificate(certStream);

        // verify the certificate is signed by the root certificate
        String rootCertString = restGetRootCertificate();
        ByteArrayInputStream rootCertStream = new ByteArrayInputStream(Base64.getDecoder().decode(rootCertString));
        Certificate rootCert = CertificateFactory.getInstance("X509")
                .generateCertificate(rootCertStream);

        // verify() returns nothing and throws if the signature does not match the root public key,
        // so no assertion is needed.
        cert.verify(rootCert.getPublicKey());
    }

    @Test
    public void testCreateAndSignCertificateRequiresAuthentication() throws Exception {
        ServiceId serviceId = new ServiceId("foo", "bar");
        KeyPair subKeyPair = JFrogCryptoHelper.generateKeyPair();

        // auth is still null from setup, so the request carries a null header and the call must be
        // answered with 401.
        restCreateAndSignCertificateRequest(serviceId, subKeyPair.getPublic(), 3600l)
                .expectUnauthorized()
                .execute();
    }

    private String restCreateAndSignCertificate(ServiceId serviceId, PublicKey publicKey, Long expiry) {
        return restCreateAndSignCertificateRequest(serviceId, publicKey, expiry)
                .execute()
                .bodyAsString();
    }

    /**
     * Builds the request without executing it, so callers can add expectations such as
     * expectUnauthorized(). The JSON body has the formatted service id, the base64 of the key's
     * getEncoded() bytes, and the expiry; the header value may be null.
     */
    private RestRequest restCreateAndSignCertificateRequest(ServiceId serviceId, PublicKey publicKey, Long expiry) {
        String publicKeyEncoded = Base64.getEncoder().encodeToString(publicKey.getEncoded());
        Map<String, Object> requestData = Maps.newHashMap();
        requestData.put("service_id", serviceId.getFormattedName());
        requestData.put("public_key", publicKeyEncoded);
        requestData.put("expiry", expiry);

        return testApplication().rest()
                .post("/api/v1/cert")
                .entity(Entity.json(requestData))
                .header("Authorization", auth);
    }

    private String restGetRootCertificate() {
        return testApplication().rest()
                .get("/api/v1/cert/root")
                .execute()
                .bodyAsString();
    }

    private void useDefaultAdmin() {
        auth = RestClient.defaultAdminAuth();
    }

    private void resetAuth() {
        auth = null;
    }
}
