package org.jalrenor.access.server.model.authentication;

/**
 * Settings of all OAuth providers, stored in the platform settings under
 * {@code oauth.providers.general.settings}.
 *
 * @param enable OAuth login on or off for every provider
 */
public record OAuthProvidersGeneralSetting(boolean enable) {
}
