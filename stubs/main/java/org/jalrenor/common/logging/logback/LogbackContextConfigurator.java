/*
 * Stand-in for the maker's shared logging library (org.jalrenor.common.logging), which no registry
 * serves. Collects the properties a logback configuration file refers to, then configures a logback
 * context from that file with them.
 */
package org.jalrenor.common.logging.logback;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.joran.spi.JoranException;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogbackContextConfigurator {

    private final Map<String, String> properties = new LinkedHashMap<>();

    public LogbackContextConfigurator property(String name, String value) {
        properties.put(name, value);
        return this;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Resets the context and configures it from the file, with the collected properties set first.
     */
    public void configure(LoggerContext context, File logbackConfigFile) {
        context.reset();
        properties.forEach(context::putProperty);
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        try {
            configurator.doConfigure(logbackConfigFile);
        } catch (JoranException e) {
            throw new IllegalStateException("Could not configure logging from " + logbackConfigFile, e);
        }
    }
}
