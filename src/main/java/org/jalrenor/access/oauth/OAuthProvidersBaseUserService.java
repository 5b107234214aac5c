package org.jalrenor.access.oauth;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.util.concurrent.UncheckedExecutionException;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.authentication.OAuthProviderSetting;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.service.communication.ProxiedRestCommunicationHandler;
import org.jalrenor.access.server.service.communication.RestResponse;
import org.jalrenor.client5.http.RestRequest;
import org.jalrenor.common.ExecutionFailed;
import org.jalrenor.common.ExecutionUtils;
import org.jalrenor.common.JsonUtils;
import org.jalrenor.common.RetryException;
import org.jalrenor.common.Retryable;
import org.springframework.core.convert.converter.Converter;
import org.springframework.http.RequestEntity;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequestEntityConverter;
import org.springframework.security.oauth2.core.OAuth2AuthenticationException;
import org.springframework.security.oauth2.core.OAuth2AuthorizationException;
import org.springframework.security.oauth2.core.OAuth2Error;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * Base User details service for all OAuth providers.
 * Provide default implementation for loadUser which is called OAuth providers.
 *
 * @param <T> The principal type to convert to
 */
@Slf4j
public abstract class OAuthProvidersBaseUserService<T extends OAuth2User> implements OAuthProvidersUserService<T> {
    protected static final String MISSING_USER_INFO_URI_ERROR_CODE = "missing_user_info_uri";
    protected static final String MISSING_USER_NAME_ATTRIBUTE_ERROR_CODE = "missing_user_name_attribute";
    protected static final String MISSING_USER_NAME_CLAIM_ERROR_CODE = "missing_user_name_claim";
    private static final String EMAIL_REGEX = "^[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+$";
    private static final Pattern EMAIL_PATTERN = Pattern.compile(EMAIL_REGEX);
    protected final UserLoginService loginService;
    private final JsonUtils jsonUtils;
    private final UserDetailsChecker userDetailsChecker;
    private final ProxiedRestCommunicationHandler proxiedRestCommunicationHandler;
    private final Converter<OAuth2UserRequest, RequestEntity<?>> requestEntityConverter =
            new OAuth2UserRequestEntityConverter();

    protected OAuthProvidersBaseUserService(UserDetailsChecker userDetailsChecker,
            ProxiedRestCommunicationHandler proxiedRestCommunicationHandler,
            UserLoginService loginService) {
        this.userDetailsChecker = userDetailsChecker;
        this.proxiedRestCommunicationHandler = proxiedRestCommunicationHandler;
        this.loginService = loginService;
        this.jsonUtils = JsonUtils.getInstance();
    }

    @Override
    public T loadUser(OAuthProviderSetting provider, OAuth2UserRequest userRequest) {
        Assert.notNull(userRequest, "userRequest cannot be null");
        // Resolved before any request is built, so a registration missing its user-info URI or
        // username attribute name fails without a network call.
        String userNameAttributeName = getUserNameAttributeName(userRequest);

        // Prepare the request for retrieving the user information
        RequestEntity<?> requestEntity = requestEntityConverter.convert(userRequest);
        RestRequest request = RestConvertor.toRestRequest(requestEntity);

        Map<String, Object> response = getResponse(request,
                userRequest.getClientRegistration().getProviderDetails().getUserInfoEndpoint().getUri(),
                MISSING_USER_INFO_URI_ERROR_CODE);

        // A null body becomes an empty map. DefaultOAuth2User rejects attributes lacking the
        // username attribute, so a user without a name fails here, before validate or convert run.
        DefaultOAuth2User oAuth2User = new DefaultOAuth2User(Collections.emptyList(), Optional.ofNullable(response)
                .orElse(Collections.emptyMap()), userNameAttributeName);

        // Runs before convert, so a provider can reject the user before any account is looked up
        // or created.
        validate(provider, userRequest, oAuth2User);

        return convert(provider, userRequest, oAuth2User.getAttributes(), userNameAttributeName);
    }

    /**
     * Default hook accepts every user. Subclasses throw to reject.
     */
    protected void validate(OAuthProviderSetting provider, OAuth2UserRequest userRequest, DefaultOAuth2User response) {
    }

    /**
     * Convert the user info to a JFrog defined principal.
     *
     * @param provider           OAuth provider setting
     * @param userRequest        the OAuth 2.0 User Request
     * @param attributes         User information attributes
     * @param usernameAttribName username attribute name
     * @return the security user
     */
    protected abstract T convert(OAuthProviderSetting provider,
            OAuth2UserRequest userRequest,
            Map<String, Object> attributes,
            String usernameAttribName);

    /**
     * A missing key or a null value yields "" rather than null. Non-string values go through
     * toString.
     */
    protected String resolveProperty(String key, Map<String, Object> response) {
        return Optional.ofNullable(response.get(key))
                .map(Object::toString)
                .orElse("");
    }

    /**
     * Get the response from the server.
     *
     * @param request   request to send
     * @param url       the URL to make the request
     * @param errorCode error code to throw in case of failure
     * @param <S>       return type
     * @return the response from the server
     */
    protected <S> S getResponse(RestRequest request, String url, String errorCode) {
        Retryable<RestResponse> callRestOnServerFunction = proxiedRestCommunicationHandler
                .getCallRestOnServerFunction(request, url);

        // Failed attempts are retried with the handler's default options. A final failure surfaces
        // from get() as an ExecutionException.
        CompletableFuture<RestResponse> call = ExecutionUtils.retry(callRestOnServerFunction,
                proxiedRestCommunicationHandler.getDefaultRetryOptions());

        try {
            RestResponse restResponse = call.get();
            // The body is parsed as JSON into the type the caller's S is inferred to.
            return jsonUtils.readValueRef(restResponse.getBody(), new TypeReference<>() {
            });
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers still see it. throwOAuthError always
            // throws.
            Thread.currentThread().interrupt();
            log.debug("Failed to get openid configuration", e);
            throwOAuthError(e, errorCode);
        } catch (ExecutionException | UncheckedExecutionException e) {
            log.debug("Failed to get openid configuration", e.getCause());
            // The cause is passed on, so the OAuth error text describes the underlying failure
            // rather than the wrapper.
            throwOAuthError(e.getCause(), errorCode);
        }
        // Never reached, because every catch branch throws.
        return null;
    }

    /**
     * Get the response status code from the server without parsing the body.
     * This method is specifically used for GitHub organization membership verification,
     * where a 204 No Content response indicates success.
     *
     * @param request   request to send
     * @param url       the URL to make the request
     * @param errorCode error code to throw in case of failure
     * @return the HTTP status code
     */
    protected int getResponseStatusCode(RestRequest request, String url, String errorCode) {
        Retryable<RestResponse> callRestOnServerFunction = proxiedRestCommunicationHandler
                .getCallRestOnServerFunction(request, url);

        CompletableFuture<RestResponse> call = ExecutionUtils.retry(callRestOnServerFunction,
                proxiedRestCommunicationHandler.getDefaultRetryOptions());

        try {
            RestResponse restResponse = call.get();
            return restResponse.getStatusCode();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.debug("Failed to get response status code", e);
            throwOAuthError(e, errorCode);
        } catch (ExecutionException | UncheckedExecutionException e) {
            // Get the root cause and check if it's a RetryException with status code
            Throwable cause = e.getCause();
            
            // Unwrap ExecutionFailed if present
            if (cause instanceof ExecutionFailed && cause.getCause() instanceof RetryException) {
                cause = cause.getCause();
            }
            
            if (cause instanceof RetryException) {
                RetryException retryException = (RetryException) cause;
                // Extract status code from the exception message
                String message = retryException.getMessage();
                // A failed call may still carry its HTTP status in the message. For example "...
                // Status code: 404" returns 404 to the caller instead of throwing. The text after
                // the marker must be just an integer once trimmed; otherwise the failure is thrown
                // below.
                if (message != null && message.contains("Status code: ")) {
                    try {
                        int startIndex = message.indexOf("Status code: ") + "Status code: ".length();
                        String statusCodeStr = message.substring(startIndex).trim();
                        return Integer.parseInt(statusCodeStr);
                    } catch (NumberFormatException | StringIndexOutOfBoundsException ex) {
                        log.debug("Could not parse status code from exception message: {}", message, ex);
                    }
                }
            }
            log.debug("Failed to get response status code", cause);
            throwOAuthError(cause, errorCode);
        }
        // Never reached, because every catch branch returns or throws.
        return -1;
    }

    /**
     * Always throws. It keeps the given error code and the original cause.
     */
    private void throwOAuthError(Throwable e, String errorCode) {
        OAuth2Error oauth2Error = new OAuth2Error(errorCode,
                "An error occurred while attempting to retrieve the OAuth 2.0 Access User Response: " + e.getMessage(), null);
        throw new OAuth2AuthorizationException(oauth2Error, e);
    }

    /**
     * Get the username attribute name from user request.
     * If the user hasn't set the username attribute name, an exception will raise.
     *
     * @param userRequest the OAuth 2.0 User Request
     * @return the username attribute name
     */
    protected String getUserNameAttributeName(OAuth2UserRequest userRequest) {
        // Checked first, so when both settings are missing the user-info URI error is the one
        // reported.
        if (!StringUtils.hasText(userRequest.getClientRegistration().getProviderDetails().getUserInfoEndpoint().getUri())) {
            OAuth2Error oauth2Error = new OAuth2Error(MISSING_USER_INFO_URI_ERROR_CODE,
                    "Missing required UserInfo Uri in UserInfoEndpoint for Client Registration: " + userRequest.getClientRegistration().getRegistrationId(), null);
            throw new OAuth2AuthenticationException(oauth2Error, oauth2Error.toString());
        }

        String userNameAttributeName = userRequest.getClientRegistration().getProviderDetails().getUserInfoEndpoint().getUserNameAttributeName();
        if (!StringUtils.hasText(userNameAttributeName)) {
            OAuth2Error oauth2Error = new OAuth2Error(MISSING_USER_NAME_ATTRIBUTE_ERROR_CODE,
                    "Missing required \"user name\" attribute name in UserInfoEndpoint for Client Registration: " + userRequest.getClientRegistration().getRegistrationId(), null);
            throw new OAuth2AuthenticationException(oauth2Error, oauth2Error.toString());
        }
        return userNameAttributeName;
    }

    /**
     * Run the checks of the user, i.e. isEnabled, isAccountNonExpired, isAccountNonLocked and isCredentialsNonExpired.
     *
     * @param loginUser the login user
     */
    protected void verifyLoginUser(LoginUser loginUser) {
        userDetailsChecker.check(loginUser);
    }

    protected boolean isValidEmail(String email) {
        if (email == null) return false;
        Matcher matcher = EMAIL_PATTERN.matcher(email);
        return matcher.matches();
    }

    protected LoginUser loginUser(OAuthProviderSetting provider, String username, String email) {
        // The username is lowercased, so names that differ only in case map to one account. No
        // groups are assigned here.
        var loginUser = loginService.findOrCreateExternalAuthUser(username.toLowerCase(),
                Realm.OAUTH,
                provider.autoUserCreation(),
                provider.allowUserToAccessProfile(),
                email,
                Collections.emptySet());
        // Checks run after find-or-create, so an existing account that is disabled, expired or
        // locked is still rejected.
        verifyLoginUser(loginUser);
        return loginUser;
    }
}
