// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.common;

import java.lang.reflect.Field;

public class PlaybackException extends Exception {
    public static final int ERROR_CODE_IO_NETWORK_CONNECTION_FAILED = 2001;
    public static final int ERROR_CODE_IO_BAD_HTTP_STATUS = 2004;
    public static final int ERROR_CODE_PARSING_CONTAINER_MALFORMED = 3001;
    public static final int ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED = 3003;
    public static final int ERROR_CODE_DECODER_INIT_FAILED = 4001;
    public static final int ERROR_CODE_DECODING_FAILED = 4003;
    public static final int ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES = 4004;
    public static final int ERROR_CODE_DECODING_FORMAT_UNSUPPORTED = 4005;

    public final int errorCode;

    public PlaybackException(String message, Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** The name of the ERROR_CODE_ constant that holds this error's code. */
    public String getErrorCodeName() {
        // Only the codes declared here are found, and any other gives "invalid error code"; Media3
        // names its full set of codes.
        for (Field field : PlaybackException.class.getFields()) {
            try {
                if (field.getName().startsWith("ERROR_CODE_") && field.getInt(null) == errorCode) return field.getName();
            } catch (IllegalAccessException ignored) {
            }
        }
        return "invalid error code";
    }
}
