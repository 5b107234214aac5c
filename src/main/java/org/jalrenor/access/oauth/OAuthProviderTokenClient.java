/*
 * Exchanges an authorization code for an access token by calling the provider's token endpoint
 * through a proxied REST handler with retries. getTokenResponse first builds a form-encoded POST
 * from the grant request using Spring's default parameter and header converters, adding a
 * hosted-domain parameter when one is present. It then runs the call with the handler's default
 * retry options and blocks for the result. The JSON body is parsed into a map and converted into
 * an OAuth2AccessTokenResponse. Interruption and execution failures are rethrown as
 * OAuth2AuthorizationException with an invalid_token_response error.
 */
package org.jalrenor.access.oauth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.service.communication.ProxiedRestCommunicationHandler;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.Retryable;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.RequestEntity;
import org.springframework.security.oauth2.client.endpoint.AbstractOAuth2AuthorizationGrantRequest;
import org.springframework.security.oauth2.client.endpoint.DefaultOAuth2TokenRequestHeadersConverter;
import org.springframework.security.oauth2.client.endpoint.DefaultOAuth2TokenRequestParametersConverter;
import org.springframework.security.oauth2.client.endpoint.OAuth2AccessTokenResponseClient;
import org.springframework.security.oauth2.client.endpoint.OAuth2AuthorizationCodeGrantRequest;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.endpoint.DefaultMapOAuth2AccessTokenResponseConverter;
import org.springframework.security.oauth2.core.endpoint.OAuth2AccessTokenResponse;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Slf4j
@Component
public class OAuthProviderTokenClient implements OAuth2AccessTokenResponseClient<OAuth2AuthorizationCodeGrantRequest> {

    /**
     * Every OAuth2Error built by throwOAuthError uses this error code.
     */
    private static final String INVALID_TOKEN_RESPONSE_ERROR_CODE = "invalid_token_response";

    /**
     * These converters are created once per client and reused for every token request.
     */
    private final DefaultOAuth2TokenRequestParametersConverter<AbstractOAuth2AuthorizationGrantRequest> parametersConverter = new DefaultOAuth2TokenRequestParametersConverter<>();

    private final DefaultOAuth2TokenRequestHeadersConverter<AbstractOAuth2AuthorizationGrantRequest> headersConverter =
            new DefaultOAuth2TokenRequestHeadersConverter<>();

    /**
     * Turns the parsed JSON map into the token response object.
     */
    private final Converter<Map<String, Object>, OAuth2AccessTokenResponse> accessTokenResponseConverter = new DefaultMapOAuth2AccessTokenResponseConverter();

    private final ProxiedRestCommunicationHandler proxiedRestCommunicationHandler;

    private final JsonUtils jsonUtils;

    public OAuthProviderTokenClient(ProxiedRestCommunicationHandler proxiedRestCommunicationHandler) {
        this.proxiedRestCommunicationHandler = proxiedRestCommunicationHandler;
        // JsonUtils comes from its shared instance rather than from injection.
        jsonUtils = JsonUtils.getInstance();
    }

    @Override
    public OAuth2AccessTokenResponse getTokenResponse(OAuth2AuthorizationCodeGrantRequest authorizationCodeGrantRequest) {
        Assert.notNull(authorizationCodeGrantRequest, "authorizationCodeGrantRequest cannot be null");
        RestRequest request = getRestRequest(authorizationCodeGrantRequest);
        OAuth2AccessTokenResponse tokenResponse = getResponse(authorizationCodeGrantRequest, request);
        // A null result from the converter is turned into an IllegalArgumentException here, with
        // the message below.
        Assert.notNull(tokenResponse,
                "The authorization server responded to this Authorization Code grant request with an empty body; as such, it "
                        + "cannot be materialized into an OAuth2AccessTokenResponse instance. Please check the HTTP response code "
                        + "in your server logs for more details.");
        return tokenResponse;
    }

    private OAuth2AccessTokenResponse getResponse(OAuth2AuthorizationCodeGrantRequest authorizationCodeGrantRequest, RestRequest request) {
        // The call function is bound to both the built request and the token URI. Retry options
        // come from the same handler, so retry counts and delays are configured there.
        Retryable<RestResponse> callRestOnServerFunction =
                proxiedRestCommunicationHandler.getCallRestOnServerFunction(request, authorizationCodeGrantRequest
                        .getClientRegistration()
                        .getProviderDetails()
                        .getTokenUri());
        CompletableFuture<RestResponse> call = ExecutionUtils.retry(callRestOnServerFunction, proxiedRestCommunicationHandler
                .getDefaultRetryOptions());
        try {
            // get blocks the calling thread until the retried call either succeeds or fails for
            // good.
            RestResponse restResponse = call
                    .get();
            // The body is read as a generic string-to-object map, which is the shape the default
            // converter expects, with entries such as access_token, token_type and expires_in.
            Map<String, Object> responseBody = jsonUtils.readValueRef(restResponse.getBody(), new TypeReference<>() {
            });
            return accessTokenResponseConverter.convert(responseBody);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before the failure is converted, so callers further up
            // can still see the interruption.
            Thread.currentThread().interrupt();
            log.debug("Failed to get openid configuration", e);
            throwOAuthError(e);
        } catch (ExecutionException | UncheckedExecutionException e) {
            log.debug("Failed to get openid configuration", e.getCause());
            throwOAuthError(e.getCause());
        }
        // Reached only if no branch returned a value; each catch ends in throwOAuthError, which
        // always throws.
        return null;
    }

    private RestRequest getRestRequest(OAuth2AuthorizationCodeGrantRequest authorizationCodeGrantRequest) {
        // Spring's default converter fills in grant_type, code and redirect_uri from the grant
        // request; a null result is replaced by an empty map so the body is never null.
        MultiValueMap<String, String> parameters = parametersConverter.convert(authorizationCodeGrantRequest);
        // An empty map keeps the request body non-null.
        if (parameters == null) {
            parameters = new LinkedMultiValueMap<>();
        }

        // hd is read from the attributes of the original authorization request. A blank or missing
        // value adds nothing to the parameters.
        String hostedDomain = authorizationCodeGrantRequest.getAuthorizationExchange().getAuthorizationRequest().getAttribute("hd");
        if (StringUtils.isNotBlank(hostedDomain)) {
            parameters.add("hd", hostedDomain);
        }

        // The default headers carry Accept and, for basic client authentication, an Authorization
        // header; a null result is replaced by empty headers.
        HttpHeaders headers = headersConverter.convert(authorizationCodeGrantRequest);
        if (headers == null) {
            headers = new HttpHeaders();
        }

        // The content type is forced to form encoding, overriding any value from the converter,
        // because the body is the parameter map.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        String tokenUri = authorizationCodeGrantRequest.getClientRegistration()
                .getProviderDetails()
                .getTokenUri();
        // URI.create throws IllegalArgumentException on a malformed token URI before any network
        // call is made.
        RequestEntity<?> requestEntity = RequestEntity.post(URI.create(tokenUri))
                .headers(headers)
                .body(parameters);
        // The Spring RequestEntity is translated into the handler's own request type.
        return RestConvertor.toRestRequest(requestEntity);
    }

    /**
     * When e.getMessage() is null, the description ends with the text null. The original throwable
     * is kept as the cause.
     */
    private void throwOAuthError(Throwable e) {
        OAuth2Error oauth2Error = new OAuth2Error(INVALID_TOKEN_RESPONSE_ERROR_CODE,
                "An error occurred while attempting to retrieve the OAuth 2.0 Access Token Response: " + e.getMessage(), null);
        throw new OAuth2AuthorizationException(oauth2Error, e);
    }

}
