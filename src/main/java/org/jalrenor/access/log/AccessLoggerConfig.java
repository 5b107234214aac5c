/*
 * Supplies logback with directory paths, console-format flags and a context label for the access
 * service's logging context. The constructor captures the log, data and home locations and the
 * system configuration. When configure runs, the base class's properties are applied first, and
 * then each derived path is added as a named property. Archived directories are child folders
 * named archived, one under the log directory and one under a usage folder inside the data
 * directory.
 */
package org.jalrenor.access.log;

import com.jalrenor.sysconf.SysConfig;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.common.logging.logback.LogbackContextConfigurator;
import org.jalrenor.common.logging.logback.servlet.LoggerConfigInfo;

public class AccessLoggerConfig extends LoggerConfigInfo {

    /**
     * These constants are the property keys the logback configuration can refer to; the
     * include-template key is given the absolute path of the home's etc directory.
     */
    private static final String LOG_DIR_PROP = "log.dir";
    private static final String LOG_DIR_ARCHIVED_PROP = "log.dir.archived";
    private static final String ACCESS_USAGE_DIR_PROP = "access.usage.dir";
    private static final String ACCESS_USAGE_DIR_ARCHIVED_PROP = "access.usage.dir.archived";
    private static final String LOGBACK_PROP_CONTEXT_ID = "jfrog.access.contextId";
    private static final String LOGBACK_INCLUDE_TEMPLATE = "etc.access.dir";
    private File logDir;
    private File dataDir;
    private final AccessHome accessHome;
    private final SysConfig sysConfig;

    public AccessLoggerConfig(String contextId, File logDir, File dataDir, File logbackConfigFile, AccessHome accessHome) {
        super(contextId, logbackConfigFile);
        this.logDir = logDir;
        this.dataDir = dataDir;
        sysConfig = accessHome.getSysConf();
        this.accessHome = accessHome;
    }

    @Override
    // Add the properties to the context that is used by logback
    protected void configure(LogbackContextConfigurator configurator) {
        super.configure(configurator);
        // Usage logs go under dataDir/usage, and both the usage property and its archived child
        // are derived from this one value.
        File accessUsageDir = Paths.get(dataDir.getAbsolutePath(), "usage").toFile();
        // When the system configuration has no value, the console format falls back to jftext and
        // the JSON console appender flag falls back to false.
        configurator
                .property("shared.logging.consoleLog.format",
                        sysConfig.get("shared.logging.consoleLog.format").orElse("jftext"))
                .property("shared.logging.enableJsonConsoleLogAppenders",
                        sysConfig.get("shared.logging.enableJsonConsoleLogAppenders").orElse("false"))
                .property(LOG_DIR_PROP, logDir.getAbsolutePath())
                .property(LOGBACK_INCLUDE_TEMPLATE, accessHome.getEtcDir().getAbsolutePath())
                .property(LOG_DIR_ARCHIVED_PROP, new File(logDir.getAbsolutePath(), "archived").getAbsolutePath())
                .property(LOGBACK_PROP_CONTEXT_ID, normalizedContextId(getContextId()))
                .property(ACCESS_USAGE_DIR_PROP, accessUsageDir.getAbsolutePath())
                .property(ACCESS_USAGE_DIR_ARCHIVED_PROP, new File(accessUsageDir, "archived").getAbsolutePath());

    }

    /**
     * Trims the id, maps access in any case to empty, and otherwise appends a space and
     * lowercases. For example, " Node1" becomes "node1 ", while null or blank gives "" because the
     * lone space appended to an empty id is itself blank.
     */
    private String normalizedContextId(String contextId) {
        contextId = StringUtils.trimToEmpty(contextId);
        contextId = "access".equalsIgnoreCase(contextId) ? "" : contextId + " ";
        return StringUtils.isBlank(contextId) ? "" : contextId.toLowerCase();
    }
}
