// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.common;

/** One track's description; -1 and null mean unknown. The player stand-in fills it in. */
public final class Format {
    /**
     * The fields are mutable here; Media3's Format is immutable and built through Format.Builder.
     */
    public int width = -1, height = -1, bitrate = -1, channelCount = -1, selectionFlags;
    public float frameRate = -1;
    public String codecs, language, label, sampleMimeType;
}
