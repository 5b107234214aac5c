/*
 * Supplies Logback with the Access home's logger config file and two extra properties: the home
 * directory's absolute path and a lowercased context id prefix, which is empty for the access
 * context or a blank id.
 */
package org.jalrenor.access.servlet;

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
        configurator.property("jfrog.access.home", accessHome.getHomeDir().getAbsolutePath())
                .property("jfrog.access.contextId", normalizedContextId());
    }

    private String normalizedContextId() {
        String contextId = StringUtils.trimToEmpty(getContextId());
        // Example: " Admin " trims to "Admin" and ends as "admin "; an empty id becomes " ", which
        // the blank check below turns into "".
        contextId = "access".equalsIgnoreCase(contextId) ? "" : (contextId + " ");
        if (StringUtils.isBlank(contextId)) {
            return "";
        } else {
            return contextId.toLowerCase();
        }
    }
}
