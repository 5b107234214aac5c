package org.jalrenor.access.test;

import com.google.common.collect.Lists;

import il.co.topq.difido.ReportManagerHook;

import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jalrenor.access.AccessTestApplication;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.annotations.AfterClass;
import org.testng.annotations.BeforeClass;
import org.testng.annotations.Listeners;

/**
 * Starts one application per test class before its tests and closes every application it started
 * after them.
 */
@Listeners(ReportManagerHook.class)
public abstract class AccessITestBase {
    private static final Logger log = LoggerFactory.getLogger(AccessITestBase.class);

    /**
     * Every application started through startAccessApplication lands here, so extra ones are
     * closed in cleanupBaseClass too.
     */
    private final List<AccessTestApplication> testApplications = Lists.newArrayList();
    private AccessTestApplication testApplication;

    @BeforeClass
    public void setupBaseClass() throws Exception {
        log.info(
                "\n----------------------------------------------------\n" +
                        " Starting access-application integration test: {}\n" +
                        "----------------------------------------------------",
                getClass().getSimpleName()
        );

        // Start test application.
        // Note: If test case does not need a new Spring container, consider overriding isStartTestApplicationForClass()
        // and not start the application by default.
        if (isStartTestApplicationForClass()) {
            // Only this assignment sets the field returned by testApplication(). A later
            // startAccessApplication() call does not.
            testApplication = startAccessApplication();
        }
    }

    @AfterClass
    public void cleanupBaseClass() throws Exception {
        // Close all launched application
        testApplications.forEach(IOUtils::closeQuietly);
    }

    protected AccessTestApplication startAccessApplication() {
        return startAccessApplication(getClass());
    }

    /**
     * Start applications only through this method, or cleanupBaseClass will not close them.
     */
    protected AccessTestApplication startAccessApplication(Class<? extends AccessITestBase> testClass) {
        AccessTestApplication testApplication = AccessTestApplication.start(testClass);
        testApplications.add(testApplication);
        return testApplication;
    }

    /**
     * @return The test application for this test class.
     */
    protected AccessTestApplication testApplication() {
        // Null when isStartTestApplicationForClass() returns false.
        return testApplication;
    }

    /**
     * Override to specify if you want the Test Application to run for this test class.
     * Return false if you don't need to start the test application for this class.
     * Use: startAccessApplication() to start it later.
     */
    protected boolean isStartTestApplicationForClass() {
        return true;
    }

}
