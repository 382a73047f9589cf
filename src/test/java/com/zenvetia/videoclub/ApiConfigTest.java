/*
 * Checks isAllowedBase on accepted origins, including an upper-case scheme, and on inputs that
 * each break one rule.
 */
package com.zenvetia.videoclub;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ApiConfigTest {
    @Test public void allowsOnlyAnHttpOrHttpsOriginWithOptionalPort() {
        for (String base : new String[]{"http://127.0.0.1:8080", "https://media.example.net", "HTTP://h"})
            assertTrue(base, ApiConfig.isAllowedBase(base));
        for (String base : new String[]{null, "", "ftp://h", "http://h/", "http://u@h", "h:8080", "http://h/x?y",
                "http://h?y", "http://h#f", "http://", "//h", "http://h:x"})
            assertFalse(base, ApiConfig.isAllowedBase(base));
    }
}
