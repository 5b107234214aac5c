/*
 * Stand-in for the maker's shared logging library (org.jalrenor.common.logging), which no registry
 * serves. bindConfig configures the process's logback context from the config's file and properties
 * (again only when they changed); bind/unbind put the bound context id in the thread's MDC.
 */
package org.jalrenor.common.logging.logback.servlet;

import ch.qos.logback.classic.LoggerContext;

import java.io.File;
import java.util.Map;

import org.jalrenor.common.logging.logback.LogbackContextConfigurator;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public final class LogbackContextSelector {

    private static final String MDC_CONTEXT_ID = "contextId";
    private static final ThreadLocal<LoggerConfigInfo> BOUND_CONFIG = new ThreadLocal<>();
    private static File appliedFile;
    private static Map<String, String> appliedProperties;

    private LogbackContextSelector() {
    }

    public static void bindConfig(LoggerConfigInfo configInfo) {
        BOUND_CONFIG.set(configInfo);
        LogbackContextConfigurator configurator = configInfo.configurator();
        synchronized (LogbackContextSelector.class) {
            File file = configInfo.getLogbackConfigFile();
            if (file.equals(appliedFile) && configurator.getProperties().equals(appliedProperties)) {
                return;
            }
            configurator.configure((LoggerContext) LoggerFactory.getILoggerFactory(), file);
            appliedFile = file;
            appliedProperties = configurator.getProperties();
        }
    }

    public static void bind() {
        LoggerConfigInfo configInfo = BOUND_CONFIG.get();
        if (configInfo != null) {
            MDC.put(MDC_CONTEXT_ID, configInfo.getContextId());
        }
    }

    public static void unbind() {
        MDC.remove(MDC_CONTEXT_ID);
    }

    public static void unbindConfig() {
        BOUND_CONFIG.remove();
    }

    static synchronized void forget(LoggerConfigInfo configInfo) {
        if (configInfo.getLogbackConfigFile().equals(appliedFile)) {
            appliedFile = null;
            appliedProperties = null;
        }
    }
}
