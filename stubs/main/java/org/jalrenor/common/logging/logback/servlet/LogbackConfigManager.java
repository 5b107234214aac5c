/*
 * Stand-in for the maker's shared logging library (org.jalrenor.common.logging), which no registry
 * serves. Owns the application's logging configuration; destroy() releases it, so the next start
 * configures logging from its own home again.
 */
package org.jalrenor.common.logging.logback.servlet;

public class LogbackConfigManager {

    private final LoggerConfigInfo configInfo;

    public LogbackConfigManager(LoggerConfigInfo configInfo) {
        this.configInfo = configInfo;
    }

    public void destroy() {
        LogbackContextSelector.forget(configInfo);
    }
}
