/*
 * Loads the version name, revision and build timestamp once, when the class initializes, from a
 * properties resource next to the class, and hands out that single instance through current().
 * write copies the three values into a caller's Properties under the same keys they were read
 * with.
 */
package org.jalrenor.access.version;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The running version: name, revision and build timestamp, from the properties resource the build
 * fills in.
 */
public class AccessVersion {
    private static final String RESOURCE = "access.version.properties";
    private static final String VERSION = "access.version";
    private static final String REVISION = "access.revision";
    private static final String TIMESTAMP = "access.timestamp";
    /**
     * Loading runs during static initialization, so a missing or unreadable resource surfaces as
     * an ExceptionInInitializerError on first use of the class.
     */
    private static final AccessVersion CURRENT = load();

    private final String name;
    private final String revision;
    private final String timestamp;

    private AccessVersion(String name, String revision, String timestamp) {
        this.name = name;
        this.revision = revision;
        this.timestamp = timestamp;
    }

    public static AccessVersion current() {
        return CURRENT;
    }

    private static AccessVersion load() {
        Properties props = new Properties();
        // A name without a leading slash is looked up relative to this class's package.
        try (InputStream in = AccessVersion.class.getResourceAsStream(RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException("Missing version resource " + RESOURCE);
            }
            props.load(in);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read version resource " + RESOURCE, e);
        }
        return new AccessVersion(props.getProperty(VERSION), props.getProperty(REVISION), props.getProperty(TIMESTAMP));
    }

    public void write(Properties properties) {
        properties.setProperty(VERSION, name);
        properties.setProperty(REVISION, revision);
        properties.setProperty(TIMESTAMP, timestamp);
    }

    public String getName() {
        return name;
    }

    public String getRevision() {
        return revision;
    }
}
