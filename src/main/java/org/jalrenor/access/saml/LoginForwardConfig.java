package org.jalrenor.access.saml;

import org.springframework.boot.tomcat.TomcatContextCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Keeps the answer of a login's forward (SAML's to `/api/ui/saml/login`, OAuth's to
 * `/api/ui/oauth/providers/login`). Tomcat otherwise ends the
 * innermost response right after a forward, before the request-log and client-version filters copy
 * the body they buffered into it, so the client got an empty answer.
 */
@Configuration
public class LoginForwardConfig {

    @Bean
    public TomcatContextCustomizer keepBufferedBodyAfterForward() {
        return context -> context.setSuspendWrappedResponseAfterForward(false);
    }
}
