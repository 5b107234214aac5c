package org.jalrenor.access.server.service.jfconfig;

import org.springframework.context.ApplicationEvent;

/**
 * Published once the platform settings are loaded.
 */
public class JFConfigReadyEvent extends ApplicationEvent {
    public JFConfigReadyEvent(Object source) {
        super(source);
    }
}
