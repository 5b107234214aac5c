/*
 * Turns the unauthenticated HttpSsoAuthenticationToken, whose name is the user the proxy reported,
 * into an authenticated one. It reads the cached HTTP-SSO setting and has UserLoginService find
 * that user, or create it in the HTTPSSO realm. No password is checked, so the login rests wholly
 * on the name the proxy gave.
 */
package org.jalrenor.access.server.service.auth.httpsso;

import java.util.Set;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Component;

/**
 * Logs in the user the HTTP-SSO proxy named, creating it when the setting says so.
 */
@Component
public class HttpSsoAuthenticationProvider implements AuthenticationProvider {
    private final UserLoginService userLoginService;
    private final HttpSsoSettingService settingService;

    public HttpSsoAuthenticationProvider(UserLoginService userLoginService, HttpSsoSettingService settingService) {
        this.userLoginService = userLoginService;
        this.settingService = settingService;
    }

    @Override
    public Authentication authenticate(Authentication authentication) {
        // With nothing stored, the default setting has auto creation off, so an unknown name makes
        // findOrCreateExternalAuthUser throw UsernameNotFoundException.
        HttpSsoSetting setting = settingService.getCachedSetting();
        LoginUser user = userLoginService.findOrCreateExternalAuthUser(authentication.getName(), Realm.HTTPSSO,
                setting.isAutoCreateUser(), setting.isAllowUserToAccessProfile(), null, Set.of());
        HttpSsoAuthenticationToken result = new HttpSsoAuthenticationToken(user, user.getAuthorities());
        result.setDetails(authentication.getDetails());
        return result;
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // Only HTTP-SSO tokens are handled, so password or other logins are left to other
        // providers.
        return HttpSsoAuthenticationToken.class.isAssignableFrom(authentication);
    }
}
