package org.jalrenor.access.accessrouterclient;

import org.jalrenor.access.router.RouterGrpcClient;
import org.jalrenor.access.router.registration.VersionRevisionInfo;
import org.jalrenor.standin.router.RouterStandIn;

/**
 * The router client of this server: made with the running build's name and revision, it registers
 * them with the router.
 */
public class RouterClientImpl implements RouterGrpcClient {
    private final VersionRevisionInfo versionRevisionInfo;

    public RouterClientImpl(VersionRevisionInfo versionRevisionInfo) {
        this.versionRevisionInfo = versionRevisionInfo;
        RouterStandIn.register(new RouterStandIn.Registration(versionRevisionInfo.name(), versionRevisionInfo.revision()));
    }

    @Override
    public String toString() {
        return "RouterClientImpl{" + versionRevisionInfo + "}";
    }
}
