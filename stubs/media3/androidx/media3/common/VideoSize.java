// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.common;

public final class VideoSize {
    public final int width, height;

    public VideoSize(int width, int height) { this.width = width; this.height = height; }
}
