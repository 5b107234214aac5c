/*
 * Builds ID-token JWT decoders for a client registration with Spring's OIDC decoder factory. The
 * claim converters are extended to handle the issuer and "hd" claims, and the validators come from
 * OidcIdTokenValidatorFactory.
 */
package org.jalrenor.access.oauth;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.oauth.utils.OidcIdTokenClaimUtils;
import org.jalrenor.access.oauth.validators.OidcIdTokenValidatorFactory;
import org.springframework.core.convert.converter.Converter;
import org.springframework.security.oauth2.client.oidc.authentication.OidcIdTokenDecoderFactory;
import org.springframework.security.oauth2.client.registration.ClientRegistration;
import org.springframework.security.oauth2.jwt.JwtClaimNames;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtDecoderFactory;
import org.springframework.security.oauth2.jwt.MappedJwtClaimSetConverter;

@Slf4j
public class OAuthTokenDecoderFactory implements JwtDecoderFactory<ClientRegistration> {

    /**
     * Starts from Spring's default claim converters and is shared by every decoder; the static
     * block then replaces the iss converter and adds one for hd.
     */
    private static final Map<String, Converter<Object, ?>> claimSetConvertersMap = OidcIdTokenDecoderFactory.createDefaultClaimTypeConverters();

    static {
        claimSetConvertersMap.put(JwtClaimNames.ISS, OidcIdTokenClaimUtils::convertIssuer);
        claimSetConvertersMap.put("hd", OidcIdTokenClaimUtils::convertHostDomain);
    }

    @Override
    public JwtDecoder createDecoder(ClientRegistration clientRegistration) {
        OidcIdTokenDecoderFactory factory = new OidcIdTokenDecoderFactory();

        // The registration argument is ignored, so every provider gets the same converter map.
        factory.setClaimTypeConverterFactory(registration ->
                new MappedJwtClaimSetConverter(claimSetConvertersMap));

        factory.setJwtValidatorFactory(new OidcIdTokenValidatorFactory());

        // A new factory is created on each call, and the decoder it returns is built for the given
        // registration.
        return factory.createDecoder(clientRegistration);
    }
}
