/*
 * Starts the Spring Boot access application. The constructor and the static run method both pass
 * the base class the same three things: the application class, a new
 * AccessApplicationContextInitializer and version Properties. main simply delegates to run and
 * ignores the returned context.
 */
package org.jalrenor.access;

import java.util.Properties;

import org.jalrenor.access.context.AccessApplicationContextInitializer;
import org.jalrenor.access.version.AccessVersion;
import org.jalrenor.app.JFrogApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;

@SpringBootApplication
public class AccessApplication extends JFrogApplication {

    public AccessApplication() {
        super(AccessApplication.class, new AccessApplicationContextInitializer(), getVersionProperties());
    }

    public static void main(String[] args) {
        run(args);
    }

    public static ConfigurableApplicationContext run(String[] args) {
        return run(AccessApplication.class, new AccessApplicationContextInitializer(), getVersionProperties(), args);
    }

    /**
     * Each call fills a fresh Properties object from AccessVersion.current(), so the two startup
     * paths never share one mutable instance.
     */
    private static Properties getVersionProperties() {
        Properties prop = new Properties();
        AccessVersion.current().write(prop);
        return prop;
    }

}
