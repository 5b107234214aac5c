/*
 * Looks up commonly used beans from a running test application's Spring context on each call.
 * Nothing is cached, and a missing bean makes Spring's getBean throw.
 */
package org.jalrenor.access;

import java.security.cert.Certificate;

import org.jalrenor.access.common.ServiceId;
import org.jalrenor.access.server.config.AccessConfig;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.access.server.service.CertificateService;
import org.jalrenor.access.server.service.auth.AuthenticationService;
import org.jalrenor.access.server.service.token.TokenService;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Contains access to common required beans from an access application test.
 */
public class AccessTestContext {
    private ConfigurableApplicationContext context;

    /**
     * Package-private, so instances come from code in this package, such as
     * AccessTestApplication's constructor.
     */
    AccessTestContext(ConfigurableApplicationContext context) {
        this.context = context;
    }

    public <T> T getBean(Class<T> bean) {
        return context.getBean(bean);
    }

    public ServiceId serverId() {
        return getBean(AccessConfig.class).getAccessServerId();
    }

    public AuthenticationService authService() {
        return getBean(AuthenticationService.class);
    }

    public TokenService tokenService() {
        return getBean(TokenService.class);
    }

    public AccessHome home() {
        return getBean(AccessHome.class);
    }

    public AccessConfig config() {
        return getBean(AccessConfig.class);
    }

    public Certificate rootCertificate() {
        // The certificate comes from the CertificateService bean; AccessTestApplication asks for
        // it only when TLS is enabled.
        return getBean(CertificateService.class).getRootCertificate();
    }
}
