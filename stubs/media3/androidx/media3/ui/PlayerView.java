// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.ui;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.media3.common.Player;

/** The video surface with its subtitle view; the stand-in renders no frames. */
public final class PlayerView extends FrameLayout {
    public static final int SHOW_BUFFERING_NEVER = 0;
    private final SubtitleView subtitleView;
    private Player player;
    private boolean useController = true;
    private int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT, showBuffering = SHOW_BUFFERING_NEVER;

    public PlayerView(Context context) {
        super(context);
        subtitleView = new SubtitleView(context);
        addView(subtitleView, new LayoutParams(-1, -1));
    }

    public void setUseController(boolean useController) { this.useController = useController; }
    /**
     * Only stores the player, unlike Media3, whose PlayerView attaches the player's video output,
     * subtitle cues and controls.
     */
    public void setPlayer(Player player) { this.player = player; }
    public void setResizeMode(int resizeMode) { this.resizeMode = resizeMode; }
    public int getResizeMode() { return resizeMode; }
    public void setShowBuffering(int showBuffering) { this.showBuffering = showBuffering; }
    public SubtitleView getSubtitleView() { return subtitleView; }
}
