/*
 * Creates an empty folder for one test class under target/test-homes, first wiping whatever an
 * earlier run left there.
 */
package org.jalrenor.access.test;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Test folders under target/test-homes, one per test class.
 */
public final class TestUtils {

    private TestUtils() {
    }

    public static File createCleanTestDir(Class<?> testClass, String subPath) throws IOException {
        // subPath is appended with no separator, so "/home" for FooTest gives
        // target/test-homes/FooTest/home, resolved against the working directory.
        File dir = new File("target/test-homes/" + testClass.getSimpleName() + subPath).getAbsoluteFile();
        FileUtils.deleteDirectory(dir);
        FileUtils.forceMkdir(dir);
        return dir;
    }
}
