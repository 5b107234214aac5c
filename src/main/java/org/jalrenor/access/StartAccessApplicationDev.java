package org.jalrenor.access;

import java.io.File;

import javax.annotation.Nonnull;

/**
 * Main method to start the Access application from Java IDE.
 * Used to load specific IDE run configuration with the required
 * Java system properties.
 * The home dir of the application is located under a 'devenv' folder
 * in the current folder or in one of its parents, up to 4 hops
 * upwards the filesystem.
 */
public class StartAccessApplicationDev {
    public static void main(String[] args) {
        // An explicit jfrog.access.home system property wins; the 'devenv' search runs only when
        // it is unset.
        String homePath = System.getProperty("jfrog.access.home");
        if (homePath == null) {
            homePath = findHomePath();
            System.setProperty("jfrog.access.home", homePath);
        }
        AccessApplication.main(args);
    }

    @Nonnull
    private static String findHomePath() {
        // Search for 'devenv' folder in current dir or in one of its parents.
        File currentDir = new File(".").getAbsoluteFile();
        File dir = currentDir;
        // Check the current dir and at most 4 of its parents.
        for (int i = 0; i < 5 && dir != null; i++, dir = dir.getParentFile()) {
            File homeDir = new File(dir, "devenv");
            if (homeDir.exists()) {
                // The returned home need not exist yet; only 'devenv' itself is checked.
                return new File(homeDir, ".jfrog-access").getAbsolutePath();
            }
        }
        // Startup stops here when no 'devenv' is found within the checked dirs.
        throw new IllegalStateException("Could not find 'devenv' folder under any parent of the current dir '"+currentDir.getAbsolutePath()+"'");
    }
}
