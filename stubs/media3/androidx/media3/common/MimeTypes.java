// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.common;

public final class MimeTypes {
    public static final String APPLICATION_M3U8 = "application/x-mpegURL";
    public static final String APPLICATION_SUBRIP = "application/x-subrip";
    public static final String TEXT_VTT = "text/vtt";
    public static final String TEXT_SSA = "text/x-ssa";
    public static final String VIDEO_MP4 = "video/mp4";
    public static final String VIDEO_MATROSKA = "video/x-matroska";
    public static final String VIDEO_WEBM = "video/webm";
    public static final String VIDEO_MP2T = "video/mp2t";

    private MimeTypes() {}
}
