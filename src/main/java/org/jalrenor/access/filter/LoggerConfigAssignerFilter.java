/*
 * Binds a logging configuration to the current thread for the length of each request, built from
 * the servlet context path and the logs, data and logger-config locations of AccessHome. The
 * highest precedence lets later filters log under this configuration.
 */
package org.jalrenor.access.filter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.jalrenor.access.log.AccessLoggerConfig;
import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.common.logging.logback.servlet.LogbackContextSelector;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.stereotype.Component;
import org.springframework.web.filter.OncePerRequestFilter;

@Component
@Priority(LoggerConfigAssignerFilter.PRIORITY)
public class LoggerConfigAssignerFilter extends OncePerRequestFilter {

    static final int PRIORITY = Ordered.HIGHEST_PRECEDENCE;

    @Autowired
    private AccessHome accessHome;

    protected void doFilterInternal(@Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, @Nonnull FilterChain chain)
            throws ServletException, IOException {
        try {
            // The configuration is bound before the context, and the finally block unbinds in
            // reverse order, so the thread never keeps this request's configuration after the
            // chain returns or throws.
            LogbackContextSelector.bindConfig(createLoggerConfigInfo(request));
            LogbackContextSelector.bind();
            chain.doFilter(request, response);
        } finally {
            LogbackContextSelector.unbind();
            LogbackContextSelector.unbindConfig();
        }
    }

    private AccessLoggerConfig createLoggerConfigInfo(ServletRequest request) {
        return new AccessLoggerConfig(getContextId(request.getServletContext()), accessHome.getLogsDir(),
                accessHome.getDataDir(), accessHome.getLoggerConfigFile(), accessHome);
    }

    /**
     * Strips one leading slash from the context path; for example "/access" gives "access", and a
     * root context "" stays "".
     */
    public static String getContextId(ServletContext servletContext) {
        return StringUtils.removeStart(servletContext.getContextPath(), "/");
    }
}
