// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.common;

/** Tracks of one type that carry the same content (a video's variants, one audio rendition). */
public final class TrackGroup {
    public final int type;
    public final int length;
    private final Format[] formats;

    /**
     * Groups are compared by identity here; Media3 compares id and formats.
     */
    public TrackGroup(int type, Format... formats) {
        this.type = type; this.formats = formats; this.length = formats.length;
    }

    public Format getFormat(int index) { return formats[index]; }
}
