/*
 * Builds Spring Security SAML relying party registrations from stored SAML settings and keeps them
 * in a cache that expires entries five minutes after writing. A lookup by registration id loads
 * the entry on demand through the private init(String). Import-end, stale-recovery and
 * platform-config events remove cached entries so that later lookups rebuild them from current
 * settings. If loading fails inside the cache, the lookup calls the builder directly so the caller
 * receives its original exception.
 */
package org.jalrenor.access.saml;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;

import jakarta.annotation.Nonnull;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.exception.NotFoundException;
import org.jalrenor.access.server.model.authentication.SamlGeneralSetting;
import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.auth.saml.Saml2Utils;
import org.jalrenor.access.server.service.auth.saml.SamlService;
import org.jalrenor.access.server.service.cache.TenantAwareLoadingCache;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.common.ExecutionUtils;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.security.saml2.core.Saml2X509Credential;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistration;
import org.springframework.security.saml2.provider.service.registration.RelyingPartyRegistrationRepository;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class RefreshableRelyingPartyRegistrationRepository implements RelyingPartyRegistrationRepository {
    private final SamlService samlService;
    private final TenantAwareLoadingCache<String, RelyingPartyRegistration> byRegistrationId;

    /**
     * Expiry time in minutes, applied with expireAfterWrite, so an entry is rebuilt at most five
     * minutes after it was cached even without an invalidating event.
     */
    private final static int EXPIRE_DURATION = 5;

    public RefreshableRelyingPartyRegistrationRepository(SamlService samlService, MultiTenantService multiTenantService) {
        this.samlService = samlService;
        this.byRegistrationId = initRegistrationIdMap(multiTenantService);
    }

    private TenantAwareLoadingCache<String, RelyingPartyRegistration> initRegistrationIdMap(MultiTenantService multiTenantService) {
        // The cache is handed over as a supplier, so TenantAwareLoadingCache can create
        // LoadingCache instances as it needs them together with MultiTenantService.
        Supplier<LoadingCache<String, RelyingPartyRegistration>> cacheSupplier = () ->
            CacheBuilder.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(EXPIRE_DURATION))
                .build(new CacheLoader<>() {
                    @Override
                    public RelyingPartyRegistration load(String key) {
                        return init(key);
                    }

                    @Override
                    public ListenableFuture<RelyingPartyRegistration> reload(@Nonnull String key, RelyingPartyRegistration oldValue) {
                        // A refresh runs the load through ExecutionUtils.submit and returns a
                        // future, instead of rebuilding on the calling thread.
                        return ExecutionUtils.submit(() -> load(key));
                    }
                });
        return new TenantAwareLoadingCache<>(multiTenantService, cacheSupplier);
    }

    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void init() {
        byRegistrationId.invalidateAll();
    }

    /**
     * Throws IllegalArgumentException when SAML is disabled overall, and NotFoundException when
     * the setting is missing, has integration turned off, or has a blank certificate, so no
     * registration is ever cached for such ids.
     */
    private RelyingPartyRegistration init(String registrationId) {
        SamlGeneralSetting generalSettings = samlService.getGeneralSettings();
        if (!generalSettings.isEnable()) {
            log.warn("saml general setting is disabled");
            throw new IllegalArgumentException("saml general setting is disabled");
        }
        SamlSetting samlSetting = samlService.getSetting(registrationId)
            .filter(SamlSetting::enableIntegration)
            .orElseThrow(() -> {
                log.warn("no such saml setting for id {}", registrationId);
                return new NotFoundException("no such saml setting for id %s".formatted(registrationId));
            });
        Certificate crt = Optional.ofNullable(samlSetting.certificate())
            .filter(StringUtils::isNotBlank)
            .map(Saml2Utils::getCertificate)
            .orElseThrow(() -> {
                log.warn("no such certificate for id {}", registrationId);
                return new NotFoundException("no certificate for id %s".formatted(registrationId));
            });
        String baseUrl = samlService.getCustomBaseUrl().orElse("http://localhost:8082");
        log.trace("base url is {}", baseUrl);
        // {baseUrl} and {registrationId} are Spring Security placeholders that are expanded for
        // each request, so the cached registration holds templates rather than fixed URLs.
        return RelyingPartyRegistration.withRegistrationId(registrationId)
            .entityId("{baseUrl}")
                .assertionConsumerServiceLocation("{baseUrl}/ui/api/v1/auth/saml/loginResponse/{registrationId}")
            .assertingPartyMetadata(builder -> builder.entityId(samlSetting.serviceProviderName())
                .singleLogoutServiceLocation(samlSetting.logoutUrl())
                .singleSignOnServiceLocation(samlSetting.loginUrl())
                .wantAuthnRequestsSigned(false)
                .verificationX509Credentials(c -> c.add(Saml2X509Credential.verification((X509Certificate) crt))))
            .decryptionX509Credentials(c -> {
                // Decryption credentials are added only when encrypted assertions are enabled and
                // a certificate can be read; otherwise the list stays empty.
                if (samlSetting.useEncryptedAssertion()) {
                    samlService.readCertificate().ifPresent(cert -> c.add(Saml2X509Credential.decryption(samlService.getPrivateKey(), (X509Certificate) cert)));
                }
            })
            .build();
    }

    @Override
    public RelyingPartyRegistration findByRegistrationId(String registrationId) {
        try {
            // Guava wraps exceptions from the loader in ExecutionException or
            // UncheckedExecutionException.
            return byRegistrationId.get(registrationId);
        } catch (ExecutionException | UncheckedExecutionException e) {
            log.warn("could not reload cache for registration id {}", registrationId, e);
            // Calling the builder again outside the cache either succeeds or throws the underlying
            // IllegalArgumentException or NotFoundException, unwrapped.
            return init(registrationId);
        }
    }

    @Order(2)
    @EventListener(value = PlatformConfigUpdate.class, condition = "#event.type.name() != 'KEEP_ALIVE'")
    public void invalidate(PlatformConfigUpdate event) throws CertificateException {
        log.trace("Got event `{}`", event);
        String configKey = event.getConfigKey();
        // Updates are ignored unless the key contains saml.setting. or equals one of the two
        // global keys. A null key is always ignored. Event types other than UPDATE (KEEP_ALIVE is
        // already filtered out) go through to invalidation whatever their key.
        if (configKey == null || (event.getType() == PlatformConfigUpdateType.UPDATE && !(event.getConfigKey().contains("saml.setting.")
            || "access.saml.encrypted.assertion.crt".equalsIgnoreCase(event.getConfigKey())
            || "saml.general.settings".equalsIgnoreCase(event.getConfigKey())))) {
            log.trace("Ignoring update for key {}", configKey);
            return;
        }
        log.debug("invalidating relying party registration repository");
        // The encryption certificate and the general settings affect every registration, so the
        // whole cache is cleared.
        if ("access.saml.encrypted.assertion.crt".equalsIgnoreCase(event.getConfigKey()) || "saml.general.settings".equalsIgnoreCase(event.getConfigKey())) {
            byRegistrationId.invalidateAll();
        } else {
            // The registration id is taken as the text after the last dot; for example
            // saml.setting.corp invalidates only the entry corp. A key with no dot is used whole,
            // since lastIndexOf returns -1.
            String samlKey = configKey.substring(configKey.lastIndexOf('.') + 1);
            byRegistrationId.invalidate(samlKey);
        }
    }
}
