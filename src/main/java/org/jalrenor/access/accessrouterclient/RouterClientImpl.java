package org.jalrenor.access.accessrouterclient;

import org.jalrenor.access.router.RouterGrpcClient;
import org.jalrenor.access.router.registration.VersionRevisionInfo;

/**
 * The router client of this server, made with the running build's name and revision.
 */
public class RouterClientImpl implements RouterGrpcClient {
    private final VersionRevisionInfo versionRevisionInfo;

    public RouterClientImpl(VersionRevisionInfo versionRevisionInfo) {
        this.versionRevisionInfo = versionRevisionInfo;
    }

    @Override
    public String toString() {
        return "RouterClientImpl{" + versionRevisionInfo + "}";
    }
}
