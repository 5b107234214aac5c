/*
 * Finishes a SAML logout once it has gone through. It takes the registration id from the last
 * segment of the request path and looks up that identity provider's stored setting through
 * SamlService. It then either redirects the browser to the provider's logout URL or answers 204 No
 * Content. The sessionIndex query parameter is only logged.
 */
package org.jalrenor.access.saml;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.server.model.authentication.SamlSetting;
import org.jalrenor.access.server.service.auth.saml.SamlService;
import org.springframework.security.core.Authentication;
import org.springframework.security.web.authentication.logout.LogoutSuccessHandler;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * After `GET /api/ui/saml/logout/{registrationId}?sessionIndex=…` redirects to the logout URL of
 * that identity provider; answers 204 when it has none.
 */
@Slf4j
@Component
public class SamlLogoutSuccessHandler implements LogoutSuccessHandler {
    private final SamlService samlService;

    public SamlLogoutSuccessHandler(SamlService samlService) {
        this.samlService = samlService;
    }

    @Override
    public void onLogoutSuccess(HttpServletRequest request, HttpServletResponse response,
                                Authentication authentication) throws IOException {
        // All trailing slashes are trimmed first, so "/api/ui/saml/logout/idp1/" still yields
        // "idp1" rather than an empty id.
        String path = StringUtils.trimTrailingCharacter(request.getRequestURI(), '/');
        String registrationId = path.substring(path.lastIndexOf('/') + 1);
        // An unknown registration and a logoutUrl that is null, empty or only whitespace both give
        // an empty Optional, which leads to the 204 branch.
        Optional<String> logoutUrl = samlService.getSetting(registrationId)
                .map(SamlSetting::logoutUrl)
                .filter(StringUtils::hasText);
        log.debug("SAML logout of registration {}, session index {}", registrationId,
                request.getParameter("sessionIndex"));
        if (logoutUrl.isPresent()) {
            response.sendRedirect(logoutUrl.get());
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }
    }
}
