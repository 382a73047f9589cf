// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.datasource;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;

public final class DefaultHttpDataSource {
    private DefaultHttpDataSource() {}

    /** Keeps the HTTP settings; the player opens every URL through {@link #open}. */
    public static final class Factory {
        private String userAgent;
        private int connectTimeoutMs = 8_000, readTimeoutMs = 8_000;
        private boolean allowCrossProtocolRedirects;
        private volatile Map<String, String> defaultRequestProperties = Collections.emptyMap();

        public Factory setUserAgent(String userAgent) { this.userAgent = userAgent; return this; }
        public Factory setConnectTimeoutMs(int timeoutMs) { connectTimeoutMs = timeoutMs; return this; }
        public Factory setReadTimeoutMs(int timeoutMs) { readTimeoutMs = timeoutMs; return this; }
        /**
         * This is only stored: open never reads it, so cross-protocol redirects are never followed
         * even when it is true, unlike Media3.
         */
        public Factory setAllowCrossProtocolRedirects(boolean allow) { allowCrossProtocolRedirects = allow; return this; }
        public Factory setDefaultRequestProperties(Map<String, String> properties) {
            // The caller's map itself is kept, so its later changes reach the next open; Media3
            // copies it.
            defaultRequestProperties = properties; return this;
        }

        /** A GET carrying the current default request properties and the User-Agent. */
        public HttpURLConnection open(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            // HttpURLConnection follows redirects within one protocol only, as the flag's false asks.
            // A User-Agent among the default request properties wins over the factory's.
            if (userAgent != null) connection.setRequestProperty("User-Agent", userAgent);
            for (Map.Entry<String, String> property : defaultRequestProperties.entrySet())
                connection.setRequestProperty(property.getKey(), property.getValue());
            connection.connect();
            return connection;
        }
    }
}
