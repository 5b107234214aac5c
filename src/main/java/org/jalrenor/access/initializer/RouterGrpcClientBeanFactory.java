/*
 * Supplies the application's main router gRPC client, built with the running build's version name
 * and revision.
 */
package org.jalrenor.access.initializer;

import lombok.extern.slf4j.Slf4j;

import org.jalrenor.access.accessrouterclient.RouterClientImpl;
import org.jalrenor.access.router.RouterGrpcClient;
import org.jalrenor.access.router.registration.VersionRevisionInfo;
import org.jalrenor.access.version.AccessVersion;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Slf4j
@Configuration
public class RouterGrpcClientBeanFactory {
    /**
     * Primary makes this bean the one chosen when several RouterGrpcClient beans match an
     * injection by type.
     */
    @Primary
    @Bean
    public RouterGrpcClient getRouterClient() {
        // Read once when the singleton bean is created, so the client keeps this version for the
        // context's lifetime.
        AccessVersion accessVersion = AccessVersion.current();
        VersionRevisionInfo versionRevisionInfo = new VersionRevisionInfo(accessVersion.getName(), accessVersion.getRevision());
        return new RouterClientImpl(versionRevisionInfo);
    }
}
