package org.jalrenor.access.servlet;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.jalrenor.access.server.home.AccessHome;
import org.jalrenor.common.logging.logback.servlet.LogbackContextSelector;
import org.jalrenor.common.logging.logback.servlet.LoggerConfigInfo;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * Order 0 puts this filter ahead of higher-ordered filters, so their logging already uses this
 * request's context.
 */
@Order(0)
@Component
public class LoggerConfigAssignerFilter implements Filter {

    /**
     * Field injection means the filter only works as a Spring bean. A plain new instance has a
     * null home.
     */
    @Autowired
    private AccessHome accessHome;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {
        try {
            //Bind the logger config to a thread before dispatching the request so we know how to format and where to log
            LogbackContextSelector.bindConfig(createLoggerConfigInfo(request));
            // The config is bound first, and finally unbinds in the reverse order.
            LogbackContextSelector.bind();
            chain.doFilter(request, response);
        } finally {
            // Unbinding even when the chain throws stops a pooled thread from carrying this
            // request's logger into the next request.
            LogbackContextSelector.unbind();
            LogbackContextSelector.unbindConfig();
        }
    }

    /**
     * Creates logger configuration info that holds the context identifier assigned to the
     * {@link javax.servlet.ServletContext} of the provided request and the Access home, in a form of
     * {@link AccessLoggerConfigInfo} instance. Configuration info is the information used by
     * {@link LogbackContextSelector} to assign a Logger to a request currently being processed.
     */
    private AccessLoggerConfigInfo createLoggerConfigInfo(ServletRequest request) {
        // The id comes from the servlet context, so every request to one web app gets the same
        // logger config.
        return new AccessLoggerConfigInfo(LoggerConfigInfo.getContextId(request.getServletContext()), accessHome);
    }

    @Override
    public void destroy() {

    }
}
