/*
 * Builds the logging setup for one access context: the parent gets the home's logger config file,
 * then configure adds the home directory path and a context-id prefix as logger properties.
 */
package org.jalrenor.access.filter;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.common.logging.logback.LogbackContextConfigurator;
import org.jalrenor.common.logging.logback.servlet.LoggerConfigInfo;

public class AccessLoggerConfigInfo extends LoggerConfigInfo {
    private final AccessHome accessHome;

    public AccessLoggerConfigInfo(String contextId, AccessHome accessHome) {
        super(contextId, accessHome.getLoggerConfigFile());
        this.accessHome = accessHome;
    }

    @Override
    protected void configure(LogbackContextConfigurator configurator) {
        super.configure(configurator);
        configurator.property("jfrog.access.home", accessHome.getHomeDir().getAbsolutePath()).
                property("jfrog.access.contextId", normalizedContextId());
    }

    private String normalizedContextId() {
        String contextId = StringUtils.trimToEmpty(getContextId());

        // A context named access, in any case, maps to empty; others get a trailing space, so "
        // Api " becomes "api ".
        contextId = "access".equalsIgnoreCase(contextId) ? "" : contextId + " ";

        // A null or blank id becomes a lone space above, which this turns back into empty.
        return StringUtils.isBlank(contextId) ? "" : contextId.toLowerCase();
    }
}
