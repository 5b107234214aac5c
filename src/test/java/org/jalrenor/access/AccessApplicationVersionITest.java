/*
 * Checks that the build's version, revision and timestamp values are filled in both in the running
 * application's Spring environment and in the version properties file under its home directory. It
 * also checks that the Server response header carries a fixed label and the current version name.
 * The header is checked on a not-found response and on a successful ping, so both error and normal
 * replies are covered.
 */
package org.jalrenor.access;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.jalrenor.access.test.AccessITestBase;
import org.jalrenor.access.test.utils.rest.RestResponse;
import org.jalrenor.access.version.AccessVersion;
import org.springframework.context.ApplicationContext;
import org.testng.Assert;
import org.testng.annotations.Test;

public class AccessApplicationVersionITest extends AccessITestBase {
    private static final String ACCESS_VERSION = "access.version";
    private static final String ACCESS_REVISION = "access.revision";
    private static final String ACCESS_TIMESTAMP = "access.timestamp";

    @Test
    public void testAccessApplicationVersionProperties() {
        // The context belongs to the test application inherited from the base class; a property
        // that is absent comes back as null, which isValidProperty rejects.
        ApplicationContext appContext = testApplication().context();
        String version = appContext.getEnvironment().getProperty(ACCESS_VERSION);
        String revision = appContext.getEnvironment().getProperty(ACCESS_REVISION);
        String timestamp = appContext.getEnvironment().getProperty(ACCESS_TIMESTAMP);

        Assert.assertTrue(isValidProperty(version));
        Assert.assertTrue(isValidProperty(revision));
        Assert.assertTrue(isValidProperty(timestamp));
    }

    @Test
    public void testAccessApplicationVersionPropertiesFile() throws IOException {
        // The file is located through the home bean, so the test follows wherever the running
        // application keeps its version file rather than assuming a path.
        File versionPropertiesFile = testApplication().testContext().home().getAccessVersionFile();
        Assert.assertTrue(versionPropertiesFile.exists());
        Properties versionProperties = new Properties();
        try (FileInputStream inputStream = new FileInputStream(versionPropertiesFile)) {
            versionProperties.load(inputStream);
        }
        Assert.assertTrue(isValidProperty(versionProperties.getProperty(ACCESS_VERSION)));
        Assert.assertTrue(isValidProperty(versionProperties.getProperty(ACCESS_REVISION)));
        Assert.assertTrue(isValidProperty(versionProperties.getProperty(ACCESS_TIMESTAMP)));
    }

    @Test
    public void testServerVersionHeaderErrorResponse() {
        RestResponse restResponse = testApplication().rest().post("/api/very/wrong/path").expectNotFound().execute();
        validateServerHeaderValue(restResponse);
    }

    @Test
    public void testServerVersionHeaderGoodResponse() {
        RestResponse restResponse = testApplication().pingRequest().execute();
        validateServerHeaderValue(restResponse);
    }

    private void validateServerHeaderValue(RestResponse restResponse) {
        String headerValue = restResponse.headerValue("Server");
        Assert.assertNotNull(headerValue);
        // For a header such as "Label/1.2.0" the split gives ["Label", "1.2.0"]; the first part
        // must equal the fixed label and the second part the current version name. A header with
        // no slash has no second element, so indexing it throws rather than failing the assertion.
        String[] headerContent = headerValue.split("/");
        Assert.assertTrue("JFrog Access".equals(headerContent[0]));
        Assert.assertTrue(AccessVersion.current().getName().equals(headerContent[1]));
    }


    /**
     * Accepts only non-blank strings with no '$', so a value still holding an unexpanded ${...}
     * placeholder fails.
     */
    private boolean isValidProperty(String s) {
        return StringUtils.isNotBlank(s) && !StringUtils.contains(s, "$");
    }
}
