/*
 * Keeps a self-signed root certificate and its RSA key as PEM files, creating both the first time
 * any getter needs them and reading the existing files after that. Each getter first calls the
 * synchronized ensureRootCertificate, so a getter returns only once both files exist, and
 * concurrent first calls on one instance generate the pair only once. The certificate getter then
 * parses the file with the standard X.509 factory. I/O and crypto failures surface as
 * IllegalStateException.
 */
package org.jalrenor.access.server.service;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.security.file.SecurityFolderHelper;

/**
 * The server's root certificate and its key, as PEM files under etc/security/: made on the first
 * start, read back after. With TLS on, the server presents this certificate.
 */
public class CertificateService {
    /**
     * About ten years from creation; the start date is also set one day before creation.
     */
    private static final Duration VALIDITY = Duration.ofDays(3650);

    private final File certificateFile;
    private final File privateKeyFile;

    public CertificateService(AccessHome accessHome) {
        // Both files sit in etc/security of the home; that directory is created on first
        // generation if missing.
        File securityDir = new File(accessHome.getEtcDir(), "security");
        this.certificateFile = new File(securityDir, "root.crt");
        this.privateKeyFile = new File(securityDir, "root.key");
    }

    public File getCertificateFile() {
        ensureRootCertificate();
        return certificateFile;
    }

    public File getPrivateKeyFile() {
        ensureRootCertificate();
        return privateKeyFile;
    }

    public Certificate getRootCertificate() {
        ensureRootCertificate();
        try (InputStream in = Files.newInputStream(certificateFile.toPath())) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Could not read the root certificate " + certificateFile, e);
        }
    }

    private synchronized void ensureRootCertificate() {
        // A new pair is made if either file is missing, so a lone leftover certificate or key is
        // replaced by a matching pair rather than reused.
        if (certificateFile.isFile() && privateKeyFile.isFile()) {
            return;
        }
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keyPair = generator.generateKeyPair();
            // The same name is used as subject and issuer, which makes the certificate
            // self-signed.
            X500Name subject = new X500Name("CN=localhost,O=Access Root CA");
            Instant now = Instant.now();
            // The serial is a random non-negative number of up to 64 bits; backdating the start by
            // a day lets clients whose clock runs a little behind still accept the certificate.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                    new BigInteger(64, new SecureRandom()), Date.from(now.minus(Duration.ofDays(1))),
                    Date.from(now.plus(VALIDITY)), subject, keyPair.getPublic());
            // Critical CA basic constraints and the key usages let this certificate sign other
            // certificates as well as serve TLS; the alternative name covers localhost.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(
                    KeyUsage.keyCertSign | KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            builder.addExtension(Extension.subjectAlternativeName, false,
                    new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
            X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
            Files.createDirectories(certificateFile.getParentFile().toPath());
            // The key is written first and restricted to mode 600, and the certificate last, so an
            // interrupted run leaves the certificate missing and the next call makes a fresh pair.
            writePem(privateKeyFile, "PRIVATE KEY", keyPair.getPrivate().getEncoded());
            SecurityFolderHelper.setPermissionsOnSecurityFile(privateKeyFile.toPath(), SecurityFolderHelper.PERMISSIONS_MODE_600);
            writePem(certificateFile, "CERTIFICATE", certificate.getEncoded());
        } catch (IOException | GeneralSecurityException | OperatorCreationException e) {
            throw new IllegalStateException("Could not create the root certificate under " + certificateFile.getParent(), e);
        }
    }

    private static void writePem(File file, String type, byte[] der) throws IOException {
        // Base64 is wrapped at 64 characters per line with plain newlines; for example, 1,200 DER
        // bytes give 1,600 characters in 25 lines.
        String body = Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der);
        Files.writeString(file.toPath(), "-----BEGIN " + type + "-----\n" + body + "\n-----END " + type + "-----\n");
    }
}
