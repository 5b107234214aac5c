/*
 * Stand-in for the difido TestNG report listener, which no registry serves. It reports each test's
 * outcome to the log instead of a difido report server.
 */
package il.co.topq.difido;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.testng.ITestListener;
import org.testng.ITestResult;

public class ReportManagerHook implements ITestListener {

    private static final Logger log = LoggerFactory.getLogger(ReportManagerHook.class);

    @Override
    public void onTestSuccess(ITestResult result) {
        log.info("PASSED {}", result.getName());
    }

    @Override
    public void onTestFailure(ITestResult result) {
        log.info("FAILED {}: {}", result.getName(), String.valueOf(result.getThrowable()));
    }
}
