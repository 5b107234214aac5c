package org.jalrenor.access.server.service.auth.oauth;

import java.util.Optional;

import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProvidersGeneralSetting;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.springframework.stereotype.Service;

/**
 * Reads the OAuth provider settings from the platform settings.
 */
@Service
public class OAuthProvidersService {
    public static final String PROVIDER_SETTING_PREFIX = "oauth.provider.setting.";
    public static final String GENERAL_SETTINGS_KEY = "oauth.providers.general.settings";

    private final PlatformConfigService platformConfigService;

    public OAuthProvidersService(PlatformConfigService platformConfigService) {
        this.platformConfigService = platformConfigService;
    }

    /**
     * The provider stored under {@code oauth.provider.setting.<registrationId>}; a stored setting
     * without a name takes the registration id.
     *
     * @param withSecret whether the client secret is wanted; without it the secret is left out
     */
    public Optional<OAuthProviderSetting> getSetting(String registrationId, boolean withSecret) {
        return platformConfigService.get(PROVIDER_SETTING_PREFIX + registrationId, OAuthProviderSetting.class)
                .map(s -> new OAuthProviderSetting(s.name() == null ? registrationId : s.name(), s.providerType(),
                        s.enabled(), s.clientId(), withSecret ? s.clientSecret() : null, s.authUrl(), s.tokenUrl(),
                        s.apiUrl(), s.usernameAttribute(), s.emailAttribute(), s.domain(), s.pkce(),
                        s.autoUserCreation(), s.allowUserToAccessProfile(), s.legacy()));
    }

    /**
     * The general settings; OAuth is off until they are stored.
     */
    public OAuthProvidersGeneralSetting getGeneralSettings() {
        return platformConfigService.get(GENERAL_SETTINGS_KEY, OAuthProvidersGeneralSetting.class)
                .orElseGet(() -> new OAuthProvidersGeneralSetting(false));
    }
}
