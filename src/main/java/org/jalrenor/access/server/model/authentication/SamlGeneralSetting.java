package org.jalrenor.access.server.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * The SAML settings shared by every registration (platform setting `saml.general.settings`).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class SamlGeneralSetting {
    private boolean enable;
}
