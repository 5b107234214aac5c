package org.jalrenor.access.server.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.Builder;
import lombok.Value;

/**
 * The Crowd setting (platform setting {@code crowd.setting}): the Crowd server, this application's
 * name and password there, and how users log in through it. In direct-authentication mode only
 * passwords are checked, and no SSO cookie is set.
 */
@Value
@Builder
@JsonDeserialize(builder = CrowdSetting.CrowdSettingBuilder.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class CrowdSetting {
    String serverUrl;
    String applicationName;
    String password;
    boolean enable;
    boolean directAuthentication;
    boolean autoCreateUser;
    boolean allowUserToAccessProfile;

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder(withPrefix = "")
    public static class CrowdSettingBuilder {
    }
}
