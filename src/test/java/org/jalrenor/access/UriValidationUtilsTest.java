/*
 * Checks that fromHttpUrl keeps scheme, host, port and path but drops the query and fragment,
 * accepts an upper-case scheme, and rejects a non-HTTP scheme, a relative path and a URL without a
 * host.
 */
package org.jalrenor.access;

import org.testng.annotations.Test;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.expectThrows;

public class UriValidationUtilsTest {

    @Test
    public void fromHttpUrl() {
        assertEquals(UriValidationUtils.fromHttpUrl("https://host.example:8443/base?a=b#top").toUriString(),
                "https://host.example:8443/base");
        assertEquals(UriValidationUtils.fromHttpUrl("HTTP://host.example").getHost(), "host.example");
        for (String bad : new String[]{"ftp://host.example/base", "/base", "http:///base"}) {
            expectThrows(IllegalArgumentException.class, () -> UriValidationUtils.fromHttpUrl(bad));
        }
    }
}
