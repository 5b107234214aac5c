/*
 * Sets or clears the Crowd single sign-on cookie on responses to Crowd SSO and login requests,
 * after the rest of the chain has authenticated the user. Three lazy values feed it: the Crowd
 * setting, client properties built from that setting and an optional proxy, and a cookie
 * configuration fetched from the Crowd client. The last two read the setting, so the setting is
 * the base the others are built on. NULL_PLACEHOLDER marks both a missing setting and a cookie
 * configuration that could not, or need not, be loaded. Import-end, stale-recovery, config-ready
 * and relevant platform config events all reset the three values through init.
 */
package org.jalrenor.access.filter;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.model.authentication.CookieConfiguration;
import com.atlassian.crowd.service.client.ClientProperties;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Date;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.common.PlatformConfigUpdateType;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.model.mapping.event.ImportEndEvent;
import org.jalrenor.access.server.model.mapping.event.RecoverFromStaleStatusEvent;
import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetails;
import org.jalrenor.access.server.service.auth.crowd.AccessCrowdClientSupplier;
import org.jalrenor.access.server.service.auth.crowd.CrowdAuthenticationToken;
import org.jalrenor.access.server.service.auth.crowd.CrowdService;
import org.jalrenor.access.server.service.cache.MTCacheFactory;
import org.jalrenor.access.server.service.cache.TenantAwareLazyObject;
import org.jalrenor.access.server.service.jfconfig.JFConfigEventOrder;
import org.jalrenor.access.server.service.jfconfig.JFConfigReadyEvent;
import org.jalrenor.access.server.service.platformconfig.PlatformConfigUpdate;
import org.jalrenor.access.server.utils.CrowdUtils;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.EventListener;
import org.springframework.core.Ordered;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.servlet.util.matcher.PathPatternRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;
import org.springframework.web.util.ContentCachingResponseWrapper;

@Slf4j
@Priority(CrowdAuthenticationFilter.PRIORITY)
@Component
public class CrowdAuthenticationFilter extends OncePerRequestFilter implements ApplicationListener<JFConfigReadyEvent>, Ordered {

    /**
     * It runs after LoggerConfigAssignerFilter (MIN_VALUE) and RequestLoggingFilter
     * (MIN_VALUE + 15), because a lower value means higher precedence.
     */
    static final int PRIORITY = Integer.MIN_VALUE + 20;
    /**
     * Sentinel stored as the application name when no Crowd setting exists, and as the cookie name
     * when no real cookie configuration was loaded; the code detects both states by comparing
     * against it with equals.
     */
    private static final String NULL_PLACEHOLDER = "nullPlaceHolderSetting";
    /**
     * Only these paths are candidates for the filter; for example /api/v2/crowd/sso/login matches
     * the first pattern, while /api/v2/users matches neither and is skipped in shouldNotFilter.
     */
    private static final OrRequestMatcher loginMatcher = new OrRequestMatcher(
            PathPatternRequestMatcher.withDefaults().matcher("/api/v2/crowd/sso/*"),
            PathPatternRequestMatcher.withDefaults().matcher("/api/v2/authentication/login")
    );

    private final AccessCrowdClientSupplier clientSupplier;
    private final CrowdService crowdService;
    /**
     * Built from crowdSetting, whose loader result decides whether a proxy is looked up.
     */
    private final TenantAwareLazyObject<ClientProperties> clientProperties;
    /**
     * Also built from crowdSetting; it holds the placeholder configuration when Crowd is unset,
     * uses direct authentication, or the remote fetch failed.
     */
    private final TenantAwareLazyObject<CookieConfiguration> cookieConfig;
    private final TenantAwareLazyObject<CrowdSetting> crowdSetting;


    /**
     * Each lazy holder is given one of the loader methods below as a method reference, so no
     * loader is called directly in the constructor.
     */
    public CrowdAuthenticationFilter(CrowdService crowdService, AccessCrowdClientSupplier clientSupplier, MTCacheFactory mtCacheFactory) {
        this.crowdService = crowdService;
        this.clientSupplier = clientSupplier;
        this.crowdSetting = mtCacheFactory.createTenantAwareLazyObject(this::getSettings);
        this.clientProperties = mtCacheFactory.createTenantAwareLazyObject(this::getClientProperties);
        this.cookieConfig = mtCacheFactory.createTenantAwareLazyObject(this::loadCookieConfig);
    }

    /**
     * Falls back to a setting built with just the placeholder application name, so callers get a
     * non-null setting they can test against NULL_PLACEHOLDER.
     */
    private CrowdSetting getSettings() {
        return crowdService.getCrowdSetting().orElse(CrowdSetting.builder()
                .applicationName(NULL_PLACEHOLDER)
                .build());
    }

    /**
     * Without a real setting no proxy is looked up; otherwise the configured proxy is passed, or
     * null when CrowdService has none.
     */
    private ClientProperties getClientProperties() {
        return crowdSetting.get().getApplicationName().equals(NULL_PLACEHOLDER) ?
                CrowdUtils.buildClientProps(crowdSetting.get(), null) :
                CrowdUtils.buildClientProps(crowdSetting.get(), crowdService.getProxy().orElse(null));
    }

    /**
     * Skips the Crowd call when there is no setting or direct authentication is on, returning a
     * configuration whose name is NULL_PLACEHOLDER.
     */
    private CookieConfiguration loadCookieConfig() {
        return crowdSetting.get().getApplicationName().equals(NULL_PLACEHOLDER) || crowdSetting.get().isDirectAuthentication() ?
                new CookieConfiguration("", false, NULL_PLACEHOLDER) : getCookieConfig();
    }

    /**
     * Any import end or stale-status recovery resets the three cached Crowd values.
     */
    @EventListener({ImportEndEvent.class, RecoverFromStaleStatusEvent.class})
    public void init() {
        invalidateAll();
    }

    @Override
    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull FilterChain filterChain)
            throws ServletException, IOException {
        // The chain runs first because the CrowdAuthenticationToken is only placed in the security
        // context by downstream authentication. Its answer is held back until the cookie is set, as
        // the REST handler commits the response.
        ContentCachingResponseWrapper cachingResponse = new ContentCachingResponseWrapper(response);
        filterChain.doFilter(request, cachingResponse);
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();

        // Any other authentication type, or none at all, leaves the cookies untouched; the
        // buffered body is still copied out below.
        if (authentication instanceof CrowdAuthenticationToken crowdAuthentication) {
            setCookie(request, cachingResponse, crowdAuthentication);
        }
        // This must run on every pass through this method, because the wrapper holds the whole
        // body until it is copied out.
        cachingResponse.copyBodyToResponse();
    }

    private void setCookie(HttpServletRequest request, HttpServletResponse response, CrowdAuthenticationToken crowdAuthentication) {
        // For a token whose details say this is not a login request, the cookie is neither added
        // nor removed; details of any other type continue.
        if (crowdAuthentication.getDetails() instanceof LoginWebAuthenticationDetails details && !details.isLoginRequest()) {
            return;
        }

        // A placeholder name means an earlier load found no usable configuration, for example
        // after a failed Crowd call, so a refresh is tried first. Any failure is only logged at
        // debug level, and the current value is used.
        try {
            if (cookieConfig.get().getName().equals(NULL_PLACEHOLDER)) {
                log.debug("refreshing cookie configuration");
                cookieConfig.refresh();
            }
        } catch (Exception e) {
            log.debug("Failed to retrieve Crowd cookie configuration", e);
        }

        Cookie cookie = crowdAuthentication.getCookie();
        // The cookie is sent only for an authenticated token that carries one, and only outside
        // direct-authentication mode. For example, an authenticated token with a null cookie falls
        // to removeCookie, which expires the browser copy.
        if (crowdAuthentication.isAuthenticated() && cookie != null && !crowdSetting.get().isDirectAuthentication()) {
            addCookie(request, response, cookie.getValue(), cookie);
        } else {
            removeCookie(request, response);
        }
    }

    private void addCookie(HttpServletRequest request, HttpServletResponse response, String ssoToken, Cookie cookie) {
        // getSession() creates a session when none exists, so the last-validation time is
        // recorded. The token is also exposed as a request attribute named after the cookie, for
        // later code in the same request.
        HttpSession session = request.getSession();
        session.setAttribute(CrowdUtils.SESSION_LAST_VALIDATION_KEY, new Date());
        request.setAttribute(cookieConfig.get().getName(), ssoToken);
        response.addCookie(cookie);
    }

    private void removeCookie(HttpServletRequest request, HttpServletResponse response) {
        // This also creates a session if none exists; the token stored under the client
        // properties' cookie token key is removed from it.
        HttpSession session = request.getSession();
        session.removeAttribute(clientProperties.get().getCookieTokenKey());
        request.removeAttribute(cookieConfig.get().getName());
        // An empty value with max age 0 tells the browser to delete its copy of the cookie; the
        // comment carries the current time in milliseconds.
        Cookie cookie = CrowdUtils.buildCookie(cookieConfig.get(), "");
        Optional.ofNullable(cookie).ifPresent(c -> {
            c.setMaxAge(0);
            c.setComment("Removing cookie at " + System.currentTimeMillis());
        });
        response.addCookie(cookie);
    }

    @Override
    protected boolean shouldNotFilter(@Nonnull HttpServletRequest request) {
        // Requests on login paths are still skipped when no Crowd setting exists, Crowd is
        // disabled, or direct authentication is used, because then there is no SSO cookie to
        // manage.
        if (!loginMatcher.matches(request)) {
            return true;
        } else {
            CrowdSetting setting = crowdSetting.get();
            return setting.getApplicationName().equals(NULL_PLACEHOLDER) || !setting.isEnable() || setting.isDirectAuthentication();
        }
    }

    private CookieConfiguration getCookieConfig() {
        try {
            // Only the three checked Crowd exceptions are caught here; any runtime exception
            // propagates to the caller.
            return clientSupplier.getClient().getCookieConfiguration();
        } catch (OperationFailedException | ApplicationPermissionException | InvalidAuthenticationException e) {
            log.warn("Failed to authenticate - this might be due to misconfiguration, make sure you are working " +
                    "against Crowd server for sso, or select 'JIRA' to use direct authentication with JIRA server");
        }
        // Because a failure returns the placeholder configuration, setCookie tries a refresh on
        // the next login.
        return new CookieConfiguration("", false, NULL_PLACEHOLDER);
    }

    @SuppressWarnings("unused")
    @EventListener(value = PlatformConfigUpdate.class, condition = "#event.type.name() != 'KEEP_ALIVE'")
    public void reload(PlatformConfigUpdate event) {
        log.trace("Got event `{}`", event);
        String configKey = event.getConfigKey();
        if (event.getType() == PlatformConfigUpdateType.UPDATE && !configKey.equals(
                "crowd.setting") && !configKey.equalsIgnoreCase("crowd.proxy.setting")) {
            log.trace("Ignoring update for key {}", configKey);
            return;
        }

        init();
    }

    @Override
    public void onApplicationEvent(JFConfigReadyEvent event) {
        init();
    }

    @Override
    public int getOrder() {
        return JFConfigEventOrder.CROWD_AUTH_FILTER.getOrder();
    }

    /**
     * All three holders are reset together, because the client properties and cookie configuration
     * are derived from the setting.
     */
    private void invalidateAll() {
        clientProperties.invalidateAll();
        cookieConfig.invalidateAll();
        crowdSetting.invalidateAll();
    }
}
