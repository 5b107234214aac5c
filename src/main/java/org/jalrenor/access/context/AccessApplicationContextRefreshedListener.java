/*
 * On each Spring context refresh, logs a trace message, unbinds the Logback context selector's
 * config and context, and cleans up the bootstrap logger started during home initialization.
 */
package org.jalrenor.access.context;

import org.jalrenor.common.logging.BootstrapLogger;
import org.jalrenor.common.logging.logback.servlet.LogbackContextSelector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

@Component
public class AccessApplicationContextRefreshedListener implements ApplicationListener<ContextRefreshedEvent> {

    private static final Logger log = LoggerFactory.getLogger(AccessApplicationContextRefreshedListener.class);

    @Override
    public void onApplicationEvent(final ContextRefreshedEvent event) {
        log.trace("Access application context refreshed.");

        // A ContextRefreshedEvent can reach this listener more than once, for example when a child
        // context refreshes, so these calls repeat on each refresh.
        LogbackContextSelector.unbindConfig();
        LogbackContextSelector.unbind();
        BootstrapLogger.cleanup();
    }

}
