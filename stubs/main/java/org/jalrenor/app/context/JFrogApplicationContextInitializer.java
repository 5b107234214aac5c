/*
 * Stand-in for the maker's shared application library (org.jalrenor.app.context), which no registry
 * serves. Runs the hooks in order: find the home, bind logging to it, prepare the environment, then
 * post-initialize. The home and the logback manager become beans of the context.
 */
package org.jalrenor.app.context;

import org.jalrenor.common.logging.logback.servlet.LogbackConfigManager;
import org.jalrenor.common.logging.logback.servlet.LogbackContextSelector;
import org.jalrenor.common.logging.logback.servlet.LoggerConfigInfo;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public abstract class JFrogApplicationContextInitializer<H> implements ApplicationContextInitializer<ConfigurableApplicationContext> {

    private final Class<?> applicationClass;

    protected JFrogApplicationContextInitializer(Class<?> applicationClass) {
        this.applicationClass = applicationClass;
    }

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        preInitialize(applicationContext);
        H home = initJFrogHome(applicationContext);
        applicationContext.getBeanFactory().registerSingleton("jfrogHome", home);

        LoggerConfigInfo loggerConfigInfo = createApplicationLoggerConfigInfo(home, applicationClass.getSimpleName());
        LogbackConfigManager logbackConfigManager = new LogbackConfigManager(loggerConfigInfo);
        applicationContext.getBeanFactory().registerSingleton("logbackConfigManager", logbackConfigManager);
        LogbackContextSelector.bindConfig(loggerConfigInfo);
        LogbackContextSelector.bind();

        prepareEnvironment(home, applicationContext);
        postInitialize(home, applicationContext);
    }

    protected void preInitialize(ConfigurableApplicationContext applicationContext) {
    }

    protected abstract H initJFrogHome(ConfigurableApplicationContext applicationContext);

    protected abstract LoggerConfigInfo createApplicationLoggerConfigInfo(H home, String contextId);

    protected abstract void prepareEnvironment(H home, ConfigurableApplicationContext applicationContext);

    protected abstract void postInitialize(H home, ConfigurableApplicationContext applicationContext);
}
