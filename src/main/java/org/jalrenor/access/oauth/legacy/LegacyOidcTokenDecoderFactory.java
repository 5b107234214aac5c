/*
 * Hands out one shared SignatureAgnosticJwtDecoder for every client registration and ignores the
 * registration itself. The decoder keeps no per-registration state, so a single static instance
 * serves all providers.
 */
package org.jalrenor.access.oauth.legacy;

import org.jalrenor.access.oauth.jwt.SignatureAgnosticJwtDecoder;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtDecoderFactory;

public class LegacyOidcTokenDecoderFactory implements JwtDecoderFactory<ClientRegistration> {

    private static final JwtDecoder DECODER = new SignatureAgnosticJwtDecoder();

    @Override
    public JwtDecoder createDecoder(ClientRegistration clientRegistration) {
        return DECODER;
    }
}
