package org.jalrenor.access.oauth;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.security.cert.CertificateException;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.multitenant.MultiTenantService;
import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.jalrenor.access.server.service.cache.TenantAwareLoadingCache;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.common.ExecutionUtils;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.oauth2.client.CommonOAuth2Provider;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.client.registration.ClientRegistrationRepository;
import org.springframework.security.oauth2.client.registration.ClientRegistrations;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.ClientAuthenticationMethod;
import org.springframework.stereotype.Service;

/**
 * Store and provide the Spring OAuth {@link ClientRegistration}.
 */
@Slf4j
@Service
public class RefreshableClientRegistrationRepository implements ClientRegistrationRepository {

    private final OAuthProvidersService service;
    /**
     * Holds one loading cache per tenant, keyed by registration id.
     */
    private final TenantAwareLoadingCache<String, ClientRegistration> clientRegistrations;

    /**
     * Expiry time in minutes.
     */
    private static final int EXPIRE_DURATION = 5;

    /**
     * Default email attributes for supported providers:
     * - GitHub: "email"
     * - Google: "email"
     * - cloudfoundry: "email"
     * - openid: "email"
     */
    private static final Map<String, String> DEFAULT_EMAILS = Map.of(
            OAuthProviderTypes.GITHUB_PROVIDER, "email",
            OAuthProviderTypes.GOOGLE_PROVIDER, "email",
            OAuthProviderTypes.CLOUDFOUNDRY_PROVIDER, "email",  // Cloud Foundry UAA
            OAuthProviderTypes.OPENID_PROVIDER, "email"         // Generic OIDC fallback
    );

    /**
     * Default username/login attributes for supported providers.
     * Each OAuth provider returns username in different attribute positions:
     * - GitHub: "login" (GitHub username)
     * - Google: "email" (Google uses email as username identifier)
     * - cloudfoundry: "user_name"
     * - openid: "preferred_username"
     */
    private static final Map<String, String> DEFAULT_USERNAMES = Map.of(
            OAuthProviderTypes.GITHUB_PROVIDER, "login",
            OAuthProviderTypes.GOOGLE_PROVIDER, "email",
            OAuthProviderTypes.CLOUDFOUNDRY_PROVIDER, "user_name",  // Cloud Foundry UAA uses user_name
            OAuthProviderTypes.OPENID_PROVIDER, "preferred_username"  // OIDC standard uses preferred_username
    );

    public RefreshableClientRegistrationRepository(OAuthProvidersService service, MultiTenantService multiTenantService) {
        this.service = service;
        this.clientRegistrations = initClientRegistrations(multiTenantService);
    }

    private TenantAwareLoadingCache<String, ClientRegistration> initClientRegistrations(MultiTenantService multiTenantService) {
        // Entries expire five minutes after they are written. A settings change is therefore
        // picked up within that time even if no invalidation event arrives.
        Supplier<LoadingCache<String, ClientRegistration>> cacheSupplier = () -> CacheBuilder.newBuilder()
                .expireAfterWrite(Duration.ofMinutes(EXPIRE_DURATION))
                .build(new CacheLoader<>() {
                    @Override
                    public ClientRegistration load(String registrationId) {
                        return init(registrationId);
                    }

                    @Override
                    public ListenableFuture<ClientRegistration> reload(@Nonnull String registrationId, ClientRegistration oldValue) {
                        // A reload runs load off the calling thread.
                        return ExecutionUtils.submit(() -> load(registrationId));
                    }
                });
        return new TenantAwareLoadingCache<>(multiTenantService, cacheSupplier);
    }

    /**
     * Throws IllegalArgumentException when OAuth is disabled globally, or when the setting is
     * missing or disabled. Inside the cache loader, that exception reaches findByRegistrationId
     * wrapped in UncheckedExecutionException.
     */
    private ClientRegistration init(String registrationId) {
        if (!service.getGeneralSettings().enable()) {
            log.warn("oauth is disabled, cannot load client registration");
            throw new IllegalArgumentException("oauth is disabled, cannot load client registration");
        }

        OAuthProviderSetting setting = service.getSetting(registrationId, true)
                .filter(OAuthProviderSetting::enabled)
                .orElseThrow(() -> {
                    log.warn("oauth setting `{}` is disabled", registrationId);
                    throw new IllegalArgumentException("oauth setting is disabled");
                });

        // Values from the setting override whatever the common-provider or discovery builder set.
        // Spring expands "{baseUrl}" at request time.
        ClientRegistration.Builder builder = getBuilder(setting)
                .clientId(setting.clientId())
                .clientSecret(setting.clientSecret())
                .redirectUri("{baseUrl}/artifactory/api/oauth2/loginResponse")
                .authorizationUri(setting.authUrl())
                .tokenUri(setting.tokenUrl())
                .userInfoUri(setting.apiUrl());

        // With no client authentication the client is public. Spring then adds PKCE parameters to
        // the authorization request.
        if (setting.pkce()) {
            builder.clientAuthenticationMethod(ClientAuthenticationMethod.NONE);
        }

        Optional<String> usernameAttribute = getUsernameAttribute(setting);
        // When no attribute is found, the builder keeps the userNameAttributeName it already had,
        // if any.
        usernameAttribute.ifPresent(builder::userNameAttributeName);

        // The map built here becomes the registration's configuration metadata. resolveEmail reads
        // it through the "emailAttribute" key.
        addProviderConfigurationMetadata(setting, builder);

        return builder.build();
    }

    /**
     * Adds provider-specific configuration metadata to the ClientRegistration builder.
     * This includes the email attribute, domain restrictions,
     * and provider-specific OAuth scopes.
     */
    private void addProviderConfigurationMetadata(OAuthProviderSetting setting,
                                                   ClientRegistration.Builder builder) {
        Map<String, Object> metadata = new HashMap<>();

        Optional<String> emailAttribute = getEmailAttribute(setting);
        emailAttribute.ifPresent(s -> metadata.put("emailAttribute", s));

        // For GitHub, a domain replaces the builder's scopes with read:user and read:org. Every
        // other provider gets the domain under the "hd" metadata key instead.
        if (StringUtils.isNotBlank(setting.domain())) {
            if (setting.providerType().equalsIgnoreCase(CommonOAuth2Provider.GITHUB.name())) {
                builder.scope("read:user", "read:org");
            } else {
                metadata.put("hd", setting.domain());
            }
        }

        builder.providerConfigurationMetadata(metadata);
    }

    /**
     * Determines the username attribute to use from the OAuth provider's user response.
     *
     * <p>The username attribute specifies which field in the provider's user info contains
     * the username claim for authentication. Priority order:</p>
     * <ol>
     *   <li>Explicitly configured {@code usernameAttribute} in provider settings</li>
     *   <li>Default username attribute based on {@code providerType}</li>
     *   <li>Empty Optional if neither is available</li>
     * </ol>
     *
     * @param setting the OAuth provider configuration
     * @return Optional containing the username attribute name, or empty if not determinable
     */
    private Optional<String> getUsernameAttribute(OAuthProviderSetting setting) {
        // The provider type is lowercased before the default lookup. For example, "CloudFoundry"
        // resolves to "user_name", and an unknown type yields empty.
        return getAttributeWithFallback(
                setting.usernameAttribute(),
                () -> Optional.ofNullable(setting.providerType())
                        .map(String::toLowerCase)
                        .map(DEFAULT_USERNAMES::get)
        );
    }

    /**
     * Determines the email attribute to use from the OAuth provider's user response.
     *
     * <p>The email attribute specifies which field in the provider's user info contains
     * the email claim for user identification. Priority order:</p>
     * <ol>
     *   <li>Explicitly configured {@code emailAttribute} in provider settings</li>
     *   <li>Default email attribute based on {@code providerType}</li>
     *   <li>Empty Optional if neither is available</li>
     * </ol>
     *
     * @param setting the OAuth provider configuration
     * @return Optional containing the email attribute name, or empty if not determinable
     */
    private Optional<String> getEmailAttribute(OAuthProviderSetting setting) {
        return getAttributeWithFallback(
                setting.emailAttribute(),
                () -> Optional.ofNullable(setting.providerType())
                        .map(String::toLowerCase)
                        .map(DEFAULT_EMAILS::get)
        );
    }

    /**
     * Gets an attribute value with fallback logic.
     *
     * <p>Returns the configured attribute if not blank, otherwise returns the fallback
     * result if provided. Returns empty if neither is available.</p>
     *
     * @param configuredAttribute the explicitly configured attribute
     * @param fallbackSupplier a supplier that returns an Optional fallback value
     * @return Optional containing the attribute value or fallback, or empty
     */
    private Optional<String> getAttributeWithFallback(
            String configuredAttribute,
            Supplier<Optional<String>> fallbackSupplier) {
        // A blank configured value counts as absent. For example, "  " falls back to the provider
        // default.
        return Optional.ofNullable(configuredAttribute)
                .filter(StringUtils::isNotBlank)
                .or(fallbackSupplier);
    }

    private ClientRegistration.Builder getBuilder(OAuthProviderSetting setting) {
        try {
            // The type is uppercased to match CommonOAuth2Provider constant names, and the setting
            // name becomes the registration id. Unknown names throw IllegalArgumentException,
            // which sends the flow on to discovery.
            return CommonOAuth2Provider.valueOf(setting.providerType().toUpperCase()).getBuilder(setting.name());
        } catch (IllegalArgumentException e) {
            log.debug("No common oauth2 provider found for `{}`", setting.providerType());
            return buildFromOidcDiscovery(setting).orElseGet(() -> buildDefaultBuilder(setting));
        }
    }

    /**
     * Attempts to build a ClientRegistration using OIDC discovery for providers with OIDC support.
     *
     * <p>Currently, only "cloudfoundry" provider type is supported for OIDC discovery.
     * Returns empty if the provider type is not supported or if discovery fails.</p>
     *
     * @param setting the OAuth provider configuration
     * @return Optional containing the builder if discovery succeeded, empty otherwise
     */
    private Optional<ClientRegistration.Builder> buildFromOidcDiscovery(OAuthProviderSetting setting) {
        // Only "cloudfoundry" uses discovery. All other unknown types go straight to the default
        // builder.
        if (!setting.providerType().equalsIgnoreCase(OAuthProviderTypes.CLOUDFOUNDRY_PROVIDER)) {
            return Optional.empty();
        }

        // Use tokenUrl as the OIDC issuer URL for CloudFoundry
        String issuerUrl = setting.tokenUrl();
        try {
            // This fetches the issuer's discovery document over the network on each cache load.
            // Any failure yields empty, so the default builder is used instead.
            ClientRegistration.Builder builder = ClientRegistrations.fromOidcIssuerLocation(issuerUrl)
                    .registrationId(setting.name())
                    .scope("openid", "profile", "email");
            log.debug("Successfully discovered OIDC configuration for provider `{}` from `{}`", setting.name(), issuerUrl);
            return Optional.of(builder);
        } catch (Exception ex) {
            log.debug("OIDC discovery failed for provider `{}` at `{}`, falling back to default builder: {}", setting.name(), issuerUrl, ex.getMessage());
            return Optional.empty();
        }
    }

    /**
     * The URIs are left unset here; init fills them from the setting.
     */
    private ClientRegistration.Builder buildDefaultBuilder(OAuthProviderSetting setting) {
        return ClientRegistration.withRegistrationId(setting.name())
                .authorizationGrantType(AuthorizationGrantType.AUTHORIZATION_CODE)
                .clientAuthenticationMethod(ClientAuthenticationMethod.CLIENT_SECRET_BASIC)
                .scope("openid", "profile", "email");
    }

    @Override
    public ClientRegistration findByRegistrationId(String registrationId) {
        // On a load failure, init runs directly without the cache. Its exception then reaches the
        // caller, and a successful result is not cached.
        try {
            return clientRegistrations.get(registrationId);
        } catch (ExecutionException | UncheckedExecutionException e) {
            log.warn("Failed to load client registration for `{}`", registrationId, e);
            return init(registrationId);
        }
    }

    @Order(2)
    @EventListener(value = PlatformConfigUpdate.class, condition = "#event.type.name() != 'KEEP_ALIVE'")
    public void invalidate(PlatformConfigUpdate event) throws CertificateException {
        log.trace("Got event `{}`", event);
        String configKey = event.getConfigKey();
        // A null key, or an UPDATE for an unrelated key, is ignored. Other event types pass with
        // any key, apart from KEEP_ALIVE, which the listener condition filters out.
        if (configKey == null || (event.getType() == PlatformConfigUpdateType.UPDATE
                && !(event.getConfigKey().contains("oauth.provider.setting.")
                || "oauth.providers.general.settings".equalsIgnoreCase(event.getConfigKey())
        ))) {
            log.trace("Ignoring update for key {}", configKey);
            return;
        }

        log.debug("invalidating relying party registration repository");

        // The general settings affect every registration, so the whole cache is cleared.
        if ("oauth.providers.general.settings".equalsIgnoreCase(event.getConfigKey())) {
            clientRegistrations.invalidateAll();
        } else {
            // The registration id is the text after the last dot. For example,
            // "oauth.provider.setting.okta" invalidates "okta".
            String registrationId = configKey.substring(configKey.lastIndexOf('.') + 1);
            clientRegistrations.invalidate(registrationId);
        }
    }
}
