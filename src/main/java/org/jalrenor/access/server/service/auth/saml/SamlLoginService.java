package org.jalrenor.access.server.service.auth.saml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.model.Realm;
import org.jalrenor.access.server.service.auth.UserLoginService;
import org.jalrenor.access.server.service.auth.model.LoginUser;
import org.springframework.security.saml2.provider.service.authentication.Saml2ResponseAssertionAccessor;
import org.springframework.stereotype.Service;

/**
 * Logs in the user a SAML assertion names (its NameID): the stored user, or a new one of the SAML
 * realm. The returned user carries the assertion's attributes and the session index, which a later
 * logout (`/api/ui/saml/logout/{id}?sessionIndex=…`) names.
 */
@Slf4j
@Service
public class SamlLoginService {
    public static final String SESSION_INDEX = "sessionIndex";
    public static final String REGISTRATION_ID = "registrationId";

    private final UserLoginService userLoginService;

    public SamlLoginService(UserLoginService userLoginService) {
        this.userLoginService = userLoginService;
    }

    public LoginUser login(Saml2ResponseAssertionAccessor assertion, String sessionIndex, String registrationId) {
        Object email = assertion.getFirstAttribute("email");
        LoginUser loginUser = userLoginService.findOrCreateExternalAuthUser(assertion.getNameId(), Realm.SAML,
                true, false, email == null ? null : email.toString(), Set.of());
        Map<String, Object> attributes = new LinkedHashMap<>(assertion.getAttributes());
        attributes.put(SESSION_INDEX, sessionIndex);
        attributes.put(REGISTRATION_ID, registrationId);
        log.debug("SAML login of '{}' through {} (session {})", loginUser.getUsername(), registrationId, sessionIndex);
        return new LoginUser(loginUser.getUser(), attributes);
    }
}
