package org.jalrenor.access.rest.config;

import org.springframework.boot.tomcat.TomcatContextCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The OAuth and SAML login success handlers forward to the endpoint that answers with the
 * logged-in user ({@code /api/ui/oauth/providers/login}, {@code /api/ui/saml/login}). Tomcat
 * ends a wrapped response when a forward returns, before the request filters that buffer the body
 * (request log, client-version capture) write it out, so the answer would go out empty; this keeps
 * the response open until they do.
 */
@Configuration
public class ForwardedLoginAnswerConfiguration {

    @Bean
    public TomcatContextCustomizer keepWrappedResponseAfterForward() {
        return context -> context.setSuspendWrappedResponseAfterForward(false);
    }
}
