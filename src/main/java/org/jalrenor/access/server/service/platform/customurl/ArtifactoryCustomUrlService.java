package org.jalrenor.access.server.service.platform.customurl;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.UriValidationUtils;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigService;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * The platform's public URL: the custom base URL and the override context path of the platform
 * setting `custom.url.setting`, or else the base URL of the request being served.
 */
@Slf4j
@Service
public class ArtifactoryCustomUrlService {
    public static final String SETTING_KEY = "custom.url.setting";

    private final PlatformConfigService platformConfigService;

    public ArtifactoryCustomUrlService(PlatformConfigService platformConfigService) {
        this.platformConfigService = platformConfigService;
    }

    /**
     * The custom base URL without query, fragment or trailing slash; empty when unset or not an
     * http(s) URL with a host.
     */
    public Optional<String> getCustomBaseUrl() {
        Optional<String> baseUrl = getSetting().map(CustomUrlSetting::baseUrl).filter(StringUtils::hasText);
        if (baseUrl.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(StringUtils.trimTrailingCharacter(
                    UriValidationUtils.fromHttpUrl(baseUrl.get().trim()).toUriString(), '/'));
        } catch (IllegalArgumentException e) {
            log.warn("Ignoring the custom base url: {}", e.getMessage());
            return Optional.empty();
        }
    }

    /**
     * Scheme, host, port and context path of the request, without a trailing slash.
     */
    public String getBaseUrl(HttpServletRequest request) {
        return StringUtils.trimTrailingCharacter(
                ServletUriComponentsBuilder.fromContextPath(request).replaceQuery(null).build().toUriString(), '/');
    }

    /**
     * The context path the platform serves under behind the custom base URL; empty when unset.
     */
    public String getOverrideContextPath() {
        return getSetting().map(CustomUrlSetting::overrideContextPath).filter(StringUtils::hasText).orElse("");
    }

    private Optional<CustomUrlSetting> getSetting() {
        return platformConfigService.get(SETTING_KEY, CustomUrlSetting.class);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public record CustomUrlSetting(String baseUrl, String overrideContextPath) {
    }
}
