package org.jalrenor.access.server.service.jfconfig;

/**
 * The order in which listeners get {@link JFConfigReadyEvent}.
 */
public enum JFConfigEventOrder {
    CROWD_AUTH_FILTER(100);

    private final int order;

    JFConfigEventOrder(int order) {
        this.order = order;
    }

    public int getOrder() {
        return order;
    }
}
