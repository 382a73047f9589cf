/*
 * Checks whether a server string typed by the user can serve as a base that request paths are
 * appended to. It parses the string with java.net.URI and tests each part; malformed input yields
 * false rather than an exception.
 */
package com.zenvetia.videoclub;

import java.net.URI;
import java.net.URISyntaxException;

public final class ApiConfig {
    private ApiConfig() {}

    /**
     * Callers append paths such as "/api/media/7/stream" to the base, so only an absolute http or
     * https URL with a host and an optional port passes: no user info, path, query or fragment.
     */
    public static boolean isAllowedBase(String base) {
        if (base == null) return false;
        try {
            URI uri = new URI(base);
            return ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null && uri.getRawUserInfo() == null
                    && (uri.getRawPath() == null || uri.getRawPath().isEmpty())
                    && uri.getRawQuery() == null && uri.getRawFragment() == null;
        } catch (URISyntaxException error) {
            return false;
        }
    }
}
