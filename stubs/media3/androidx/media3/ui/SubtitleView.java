// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

/** Where subtitles would be drawn; the stand-in decodes no cues, so it keeps only the text size. */
public final class SubtitleView extends FrameLayout {
    private float fractionalTextSize = 0.0533f;

    public SubtitleView(Context context) { super(context); }

    /**
     * Stored only; Media3's sizes drawn cues with it.
     */
    public void setFractionalTextSize(float size) { fractionalTextSize = size; }
}
