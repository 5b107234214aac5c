/*
 * When the Spring context closes, logs a trace message and then destroys the LogbackConfigManager
 * that belongs to the closing context.
 */
package org.jalrenor.access.context;

import org.jalrenor.common.logging.logback.servlet.LogbackConfigManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.stereotype.Component;

@Component
public class AccessApplicationContextClosedListener implements ApplicationListener<ContextClosedEvent> {

    private static final Logger log = LoggerFactory.getLogger(AccessApplicationContextClosedListener.class);

    @Override
    public void onApplicationEvent(final ContextClosedEvent event) {
        log.trace("Access application context closed.");

        // The manager is fetched from the event's own context at close time rather than injected;
        // getBean throws if no such bean is registered.
        LogbackConfigManager logbackConfigManager = event.getApplicationContext().getBean(LogbackConfigManager.class);
        logbackConfigManager.destroy();
    }

}
