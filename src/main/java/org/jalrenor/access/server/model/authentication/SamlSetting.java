package org.jalrenor.access.server.model.authentication;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One SAML identity provider (platform setting `saml.setting.<registration id>`): its entity id
 * (serviceProviderName), sign-in and logout URLs and its signing certificate (PEM or bare base64).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public record SamlSetting(boolean enableIntegration,
                          String serviceProviderName,
                          String loginUrl,
                          String logoutUrl,
                          String certificate,
                          boolean useEncryptedAssertion) {
}
