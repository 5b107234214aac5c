package org.jalrenor.access.server.service.auth.saml;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Optional;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.model.authentication.SamlGeneralSetting;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.jalrenor.access.server.service.platform.customurl.ArtifactoryCustomUrlService;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * The SAML settings of the platform settings, and the service provider's certificate and private
 * key for encrypted assertions: the certificate (PEM) is the platform setting
 * `access.saml.encrypted.assertion.crt`, the key (PEM) the home's etc/security/saml-encrypted-assertion.key.
 */
@Service
public class SamlService {
    public static final String GENERAL_SETTINGS_KEY = "saml.general.settings";
    public static final String SETTING_KEY_PREFIX = "saml.setting.";
    public static final String ENCRYPTED_ASSERTION_CERTIFICATE_KEY = "access.saml.encrypted.assertion.crt";
    public static final String ENCRYPTED_ASSERTION_KEY_FILE = "saml-encrypted-assertion.key";

    private final PlatformConfigService platformConfigService;
    private final ArtifactoryCustomUrlService customUrlService;
    private final File privateKeyFile;

    public SamlService(PlatformConfigService platformConfigService, ArtifactoryCustomUrlService customUrlService,
                       AccessHome accessHome) {
        this.platformConfigService = platformConfigService;
        this.customUrlService = customUrlService;
        this.privateKeyFile = new File(new File(accessHome.getEtcDir(), "security"), ENCRYPTED_ASSERTION_KEY_FILE);
    }

    /**
     * The general settings; SAML is off while they are unset.
     */
    public SamlGeneralSetting getGeneralSettings() {
        return platformConfigService.get(GENERAL_SETTINGS_KEY, SamlGeneralSetting.class)
                .orElseGet(SamlGeneralSetting::new);
    }

    public Optional<SamlSetting> getSetting(String registrationId) {
        return platformConfigService.get(SETTING_KEY_PREFIX + registrationId, SamlSetting.class);
    }

    public Optional<String> getCustomBaseUrl() {
        return customUrlService.getCustomBaseUrl();
    }

    /**
     * The certificate for encrypted assertions, when set.
     */
    public Optional<? extends Certificate> readCertificate() {
        return platformConfigService.get(ENCRYPTED_ASSERTION_CERTIFICATE_KEY, String.class)
                .filter(StringUtils::hasText)
                .map(Saml2Utils::getCertificate);
    }

    /**
     * The private key of the certificate for encrypted assertions.
     *
     * @throws IllegalStateException when the key file is missing or unreadable
     */
    public PrivateKey getPrivateKey() {
        try {
            return Saml2Utils.getPrivateKey(Files.readString(privateKeyFile.toPath()));
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalStateException("Could not read the SAML private key " + privateKeyFile, e);
        }
    }
}
