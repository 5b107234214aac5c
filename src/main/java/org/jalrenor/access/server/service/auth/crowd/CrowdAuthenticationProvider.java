/*
 * The Crowd setting is read on each call, and when it is absent or disabled the provider returns
 * null so other providers can decide. A Crowd client is built per call. Which Crowd call is made
 * depends on the token type, the request details and the direct-authentication flag. Every
 * successful path ends in UserLoginService with the CROWD realm. Crowd exceptions are mapped to
 * Spring Security ones.
 */
package org.jalrenor.access.server.service.auth.crowd;

import com.atlassian.crowd.exception.ApplicationPermissionException;
import com.atlassian.crowd.exception.InvalidAuthenticationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.service.client.CrowdClient;

import jakarta.servlet.http.Cookie;

import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.model.authentication.CrowdSetting;
import org.jalrenor.access.server.service.auth.LoginWebAuthenticationDetails;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.jalrenor.access.server.utils.CrowdUtils;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Logs users in through Crowd when Crowd is enabled: a password login (after the stored users'
 * provider) is checked by Crowd and, on a login request outside direct-authentication mode, opens
 * an SSO session whose cookie the {@link CrowdAuthenticationToken} carries; an SSO cookie is logged
 * in when Crowd knows its session.
 */
@Component
@Order(100)
public class CrowdAuthenticationProvider implements AuthenticationProvider {
    private final CrowdService crowdService;
    private final AccessCrowdClientSupplier clientSupplier;
    private final UserLoginService userLoginService;

    public CrowdAuthenticationProvider(CrowdService crowdService, AccessCrowdClientSupplier clientSupplier,
            UserLoginService userLoginService) {
        this.crowdService = crowdService;
        this.clientSupplier = clientSupplier;
        this.userLoginService = userLoginService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        // filter makes a stored but disabled setting count the same as none at all.
        CrowdSetting setting = crowdService.getCrowdSetting().filter(CrowdSetting::isEnable).orElse(null);
        if (setting == null) {
            // Under the AuthenticationProvider contract, null means this provider does not decide
            // this login, so the manager goes on to other providers.
            return null;
        }
        // The client is only built once Crowd is known to be enabled.
        CrowdClient client = clientSupplier.getClient();
        String username;
        // The cookie stays null for plain password checks, so their result token carries no
        // cookie.
        Cookie cookie = null;
        try {
            if (authentication instanceof CrowdAuthenticationToken ssoToken) {
                cookie = ssoToken.getCookie();
                // The cookie's value is the Crowd SSO token, and Crowd reports the user it belongs
                // to.
                username = client.findUsernameBySSOToken(cookie.getValue());
            } else {
                username = authentication.getName();
                // String.valueOf turns a null credential into the text "null" instead of throwing.
                String password = String.valueOf(authentication.getCredentials());
                // For example, a form login whose details mark a login request, with direct
                // authentication off, opens a Crowd SSO session and builds a cookie from Crowd's
                // cookie configuration. Any other password check, or any check with direct
                // authentication on, only verifies the password.
                if (isLoginRequest(authentication) && !setting.isDirectAuthentication()) {
                    String token = client.authenticateSSOUser(username, password);
                    cookie = CrowdUtils.buildCookie(client.getCookieConfiguration(), token);
                } else {
                    client.authenticateUser(username, password);
                }
            }
        } catch (InvalidAuthenticationException e) {
            // A refusal by Crowd counts as wrong credentials.
            throw new BadCredentialsException("Crowd refused the login: " + e.getMessage());
        } catch (OperationFailedException | ApplicationPermissionException e) {
            // A failed Crowd operation or missing application permission is reported as a service
            // failure, with its cause kept, not as wrong credentials.
            throw new AuthenticationServiceException("Crowd login failed: " + e.getMessage(), e);
        }
        // Auto creation and profile access follow the Crowd setting; email is null and groups are
        // empty because Crowd is not asked for them here.
        LoginUser user = userLoginService.findOrCreateExternalAuthUser(username, Realm.CROWD,
                setting.isAutoCreateUser(), setting.isAllowUserToAccessProfile(), null, Set.of());
        // The cookie, null or not, travels with the result so the caller can set it on the
        // response.
        CrowdAuthenticationToken result = new CrowdAuthenticationToken(user, cookie, user.getAuthorities());
        result.setDetails(authentication.getDetails());
        return result;
    }

    private static boolean isLoginRequest(Authentication authentication) {
        // Only details of type LoginWebAuthenticationDetails that flag a login request count;
        // other details, or none, mean a plain password check.
        return authentication.getDetails() instanceof LoginWebAuthenticationDetails details && details.isLoginRequest();
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Both password logins and SSO-cookie logins are handled here.
        return UsernamePasswordAuthenticationToken.class.isAssignableFrom(authentication)
                || CrowdAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
