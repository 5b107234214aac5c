package org.jalrenor.access.server.service.auth.httpsso;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * The HTTP-SSO setting (platform setting {@value HttpSsoSettingService#CONFIG_KEY}): whether a proxy
 * in front of the server authenticates users, and the request variable (header, request attribute,
 * or {@code REMOTE_USER}) in which it names them.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class HttpSsoSetting {
    private boolean httpSsoProxied;
    private String remoteUserRequestVariable = "REMOTE_USER";
    private boolean autoCreateUser;
    private boolean allowUserToAccessProfile;
}
