/*
 * Picks a JWT decoder for each client registration, wrapping the strict decoder with a legacy
 * fallback only for OPENID or CLOUDFOUNDRY providers whose stored setting has legacy set to true.
 * For those, decoding tries strict first and falls back to legacy on a JwtException; if the strict
 * decoder cannot even be built, every token goes straight to legacy. When legacy decoding also
 * fails, the original strict exception is rethrown, so callers always see the strict failure. The
 * provider setting is read once, when the decoder is created, not for each token.
 */
package org.jalrenor.access.oauth.legacy;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.model.authentication.OAuthProviderType;
import org.jalrenor.access.server.service.auth.oauth.OAuthProvidersService;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtDecoderFactory;
import org.springframework.security.oauth2.jwt.JwtException;

@Slf4j
public class LegacyAwareOAuthTokenDecoderFactory implements JwtDecoderFactory<ClientRegistration> {

    private final JwtDecoderFactory<ClientRegistration> strictFactory;
    private final JwtDecoderFactory<ClientRegistration> legacyFactory;
    private final OAuthProvidersService oAuthProvidersService;

    public LegacyAwareOAuthTokenDecoderFactory(
            JwtDecoderFactory<ClientRegistration> strictFactory,
            JwtDecoderFactory<ClientRegistration> legacyFactory,
            OAuthProvidersService oAuthProvidersService) {
        this.strictFactory = strictFactory;
        this.legacyFactory = legacyFactory;
        this.oAuthProvidersService = oAuthProvidersService;
    }

    @Override
    public JwtDecoder createDecoder(ClientRegistration clientRegistration) {
        // Providers with no setting or no legacy flag get the strict decoder directly, so its
        // exceptions propagate with no fallback attempt.
        if (!shouldFallback(clientRegistration)) {
            return strictFactory.createDecoder(clientRegistration);
        }
        try {
            JwtDecoder strict = strictFactory.createDecoder(clientRegistration);
            return token -> decodeWithStrictThenLegacy(clientRegistration, strict, token);
        } catch (RuntimeException strictCreationException) {
            log.debug("Strict OIDC decoder construction failed for provider [{}]: {}. Falling back to legacy decode.",
                    clientRegistration.getRegistrationId(), strictCreationException.getMessage());
            // The same captured exception instance is rethrown for every token that legacy
            // decoding also rejects.
            return token -> decodeWithLegacyFallback(clientRegistration, token, strictCreationException);
        }
    }

    private Jwt decodeWithStrictThenLegacy(ClientRegistration registration, JwtDecoder strict, String token) {
        try {
            // Only JwtException triggers the fallback; any other runtime exception from the strict
            // decoder propagates unchanged.
            return strict.decode(token);
        } catch (JwtException ex) {
            log.debug("Strict OIDC decoder failed for provider [{}]: {}. Falling back to legacy decode.",
                    registration.getRegistrationId(), ex.getMessage());
            return decodeWithLegacyFallback(registration, token, ex);
        }
    }

    private Jwt decodeWithLegacyFallback(ClientRegistration registration, String token, RuntimeException strictException) {
        try {
            // A legacy decoder is requested from the factory on each fallback rather than being
            // cached.
            Jwt jwt = legacyFactory.createDecoder(registration).decode(token);
            log.warn("Provider [{}] authenticated using legacy validation. " +
                            "Please update the provider configuration to use the strict flow.",
                    registration.getRegistrationId());
            return jwt;
        } catch (JwtException legacyException) {
            log.debug("Legacy OIDC decode also failed for provider [{}]: {}",
                    registration.getRegistrationId(), legacyException.getMessage());
            // The legacy failure is only logged at debug level; the strict exception is what the
            // caller receives.
            throw strictException;
        }
    }

    private boolean shouldFallback(ClientRegistration registration) {
        Optional<OAuthProviderSetting> setting = oAuthProvidersService.getSetting(registration.getRegistrationId(), false);
        // Boolean.TRUE::equals treats a null legacy flag as false, so an OPENID provider with an
        // unset flag, or an absent setting, uses strict decoding only.
        return setting
                .filter(s -> OAuthProviderType.OPENID.matches(s.providerType())
                        || OAuthProviderType.CLOUDFOUNDRY.matches(s.providerType()))
                .map(OAuthProviderSetting::legacy)
                .map(Boolean.TRUE::equals)
                .orElse(false);
    }
}
