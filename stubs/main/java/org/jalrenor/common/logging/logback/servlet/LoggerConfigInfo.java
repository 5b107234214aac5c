/*
 * Stand-in for the maker's shared logging library (org.jalrenor.common.logging), which no registry
 * serves. Names a logging context and the logback file that configures it.
 */
package org.jalrenor.common.logging.logback.servlet;

import java.io.File;

import org.jalrenor.common.logging.logback.LogbackContextConfigurator;

public class LoggerConfigInfo {

    private final String contextId;
    private final File logbackConfigFile;

    public LoggerConfigInfo(String contextId, File logbackConfigFile) {
        this.contextId = contextId;
        this.logbackConfigFile = logbackConfigFile;
    }

    public String getContextId() {
        return contextId;
    }

    public File getLogbackConfigFile() {
        return logbackConfigFile;
    }

    protected void configure(LogbackContextConfigurator configurator) {
        configurator.property("contextId", contextId == null ? "" : contextId);
    }

    LogbackContextConfigurator configurator() {
        LogbackContextConfigurator configurator = new LogbackContextConfigurator();
        configure(configurator);
        return configurator;
    }
}
