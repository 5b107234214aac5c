package org.jalrenor.access.server.service.auth.saml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.zip.Inflater;
import java.util.zip.InflaterOutputStream;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.opensaml.core.xml.XMLObject;
import org.opensaml.core.xml.config.XMLObjectProviderRegistrySupport;
import org.opensaml.core.xml.util.XMLObjectSupport;
import org.springframework.security.saml2.Saml2Exception;
import org.springframework.security.saml2.core.OpenSamlInitializationService;

/**
 * SAML helpers: certificates and keys from PEM text, the base64 and deflate encodings of the SAML
 * bindings, and XML to OpenSAML objects.
 */
public final class Saml2Utils {
    private Saml2Utils() {
    }

    /**
     * An X.509 certificate from PEM text or from its bare base64 body.
     *
     * @throws IllegalArgumentException when the text is no certificate
     */
    public static Certificate getCertificate(String certificate) {
        String body = certificate.replaceAll("-----(BEGIN|END) CERTIFICATE-----", "").replaceAll("\\s", "");
        try {
            return CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(body)));
        } catch (CertificateException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Not a valid certificate: " + e.getMessage(), e);
        }
    }

    /**
     * A private key from PEM text (PKCS#8 `PRIVATE KEY` or PKCS#1 `RSA PRIVATE KEY`).
     */
    public static PrivateKey getPrivateKey(String pem) {
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            Object object = parser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            if (object instanceof PEMKeyPair keyPair) {
                return converter.getKeyPair(keyPair).getPrivate();
            }
            if (object instanceof PrivateKeyInfo keyInfo) {
                return converter.getPrivateKey(keyInfo);
            }
            throw new IllegalArgumentException("Not a private key: " + (object == null ? "empty" : object.getClass()));
        } catch (IOException e) {
            throw new IllegalArgumentException("Not a valid private key: " + e.getMessage(), e);
        }
    }

    public static byte[] samlDecode(String base64) {
        return Base64.getMimeDecoder().decode(base64);
    }

    /**
     * Undoes the raw deflate of the redirect binding.
     */
    public static String samlInflate(byte[] deflated) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InflaterOutputStream inflater = new InflaterOutputStream(out, new Inflater(true))) {
            inflater.write(deflated);
        } catch (IOException e) {
            throw new Saml2Exception("Unable to inflate the SAML message", e);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * The SAML object of an XML document.
     */
    public static XMLObject unmarshal(String xml) {
        OpenSamlInitializationService.initialize();
        try {
            return XMLObjectSupport.unmarshallFromInputStream(XMLObjectProviderRegistrySupport.getParserPool(),
                    new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new Saml2Exception("Unable to parse the SAML message: " + e.getMessage(), e);
        }
    }
}
