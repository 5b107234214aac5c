/*
 * Keeps pending OAuth2 authorization requests in a cache keyed by their state value instead of in
 * the HTTP session. A request is stored when the authorization redirect is built, and it is
 * fetched through removeValue when the callback arrives carrying the same state parameter.
 */
package org.jalrenor.access.oauth;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.EnrichedCache;
import org.springframework.security.oauth2.client.web.AuthorizationRequestRepository;
import org.springframework.security.oauth2.core.endpoint.OAuth2AuthorizationRequest;
import org.springframework.security.oauth2.core.endpoint.OAuth2ParameterNames;
import org.springframework.util.Assert;

@Slf4j
public class OAuthAuthorizationRequestRepository implements AuthorizationRequestRepository<OAuth2AuthorizationRequest> {
    private final EnrichedCache<String, OAuth2AuthorizationRequest> requestCache;

    public OAuthAuthorizationRequestRepository(EnrichedCache<String, OAuth2AuthorizationRequest> requestCache) {
        this.requestCache = requestCache;
    }

    @Override
    public OAuth2AuthorizationRequest loadAuthorizationRequest(HttpServletRequest request) {
        Assert.notNull(request, "request cannot be null");
        String stateParameter = request.getParameter(OAuth2ParameterNames.STATE);
        // A callback with no state parameter yields null without touching the cache.
        if (stateParameter == null) {
            log.debug("No state parameter found in request");
            return null;
        }
        return requestCache.removeValue(stateParameter);
    }

    @Override
    public void saveAuthorizationRequest(OAuth2AuthorizationRequest authorizationRequest,
                                         HttpServletRequest request,
                                         HttpServletResponse response) {
        // The key is the request's own state value, which is the same value the callback later
        // sends as its state parameter.
        requestCache.put(authorizationRequest.getState(), authorizationRequest);
    }

    @Override
    public OAuth2AuthorizationRequest removeAuthorizationRequest(HttpServletRequest request,
                                                                 HttpServletResponse response) {
        // Removal goes through the same load path, so loading and removing behave identically in
        // this repository.
        return this.loadAuthorizationRequest(request);
    }
}
