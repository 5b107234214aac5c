/*
 * Stand-in for the maker's shared logging library (org.jalrenor.common.logging), which no registry
 * serves. Until cleanup(), what the root logger writes also goes to <logsDir>/<name>-bootstrap.log,
 * so the start is logged before the home's logging configuration takes over.
 */
package org.jalrenor.common.logging;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.FileAppender;

import java.io.File;

import org.slf4j.LoggerFactory;

public final class BootstrapLogger {

    private static FileAppender<ILoggingEvent> appender;

    private BootstrapLogger() {
    }

    public static synchronized void init(String name, File logsDir) {
        cleanup();
        if (!logsDir.isDirectory() && !logsDir.mkdirs()) {
            throw new IllegalStateException("Could not create logs directory " + logsDir);
        }
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder encoder = new PatternLayoutEncoder();
        encoder.setContext(context);
        encoder.setPattern("%d{yyyy-MM-dd'T'HH:mm:ss.SSS} [%-5level] [%thread] %logger{36} - %msg%n");
        encoder.start();
        appender = new FileAppender<>();
        appender.setContext(context);
        appender.setName("bootstrap");
        appender.setFile(new File(logsDir, name + "-bootstrap.log").getAbsolutePath());
        appender.setEncoder(encoder);
        appender.start();
        context.getLogger(Logger.ROOT_LOGGER_NAME).addAppender(appender);
    }

    public static synchronized void cleanup() {
        if (appender != null) {
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            context.getLogger(Logger.ROOT_LOGGER_NAME).detachAppender(appender);
            appender.stop();
            appender = null;
        }
    }
}
