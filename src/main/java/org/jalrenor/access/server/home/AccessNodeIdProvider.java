package org.jalrenor.access.server.home;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.springframework.stereotype.Component;

/**
 * The id of this node: {@code shared.node.id} of the home's system settings, or else the host name.
 */
@Component
public class AccessNodeIdProvider {
    private final String nodeId;

    public AccessNodeIdProvider(AccessHome accessHome) {
        this.nodeId = accessHome.getSysConf().get("shared.node.id").orElseGet(AccessNodeIdProvider::hostName);
    }

    public String getNodeId() {
        return nodeId;
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
