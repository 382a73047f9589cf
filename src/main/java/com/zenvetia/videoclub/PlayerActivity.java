/*
 * Plays one video or channel full screen with Media3 ExoPlayer, drawing all of its controls and
 * its settings dialog in code. onCreate reads the intent extras and the saved per-key preferences,
 * builds the overlay, and sets up an HTTP data source that sends bearer headers. It then either
 * prepares the stream URL at once or, for a non-live `/api/m3u/` path, first reserves a playback
 * session over the network and prepares the URL the server returns. One main-looper Handler runs
 * every timer (controls refresh, progress saving, presence and session heartbeats, auto-hide and
 * the next-episode countdown), while a single-thread executor carries the network calls. Player
 * errors can trigger one retry with `transcode=1`, and the session is closed when playback ends,
 * when the activity stops or when it is destroyed.
 */
package com.zenvetia.videoclub;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayerActivity extends Activity {
    /**
     * Accent used for the timeline progress, focus strokes and selected rows; PLAYER_ACCENT_SOFT
     * fills selected settings rows and PLAYER_GLASS fills the settings panel background.
     */
    private static final int PLAYER_ACCENT = 0xffe50914;
    private static final int PLAYER_ACCENT_SOFT = 0x55e50914;
    private static final int PLAYER_GLASS = 0xcc101216;
    /**
     * Multiplied into every dp() result and every settingsText size on TV or wide devices; for
     * example dp(48) at density 2 gives 48 × 2 × 0.60 + 0.5 = 58 px instead of 96.
     */
    private static final float LARGE_SCREEN_UI_SCALE = 0.60F;
    private ExoPlayer player;
    private PlayerView playerView;
    private FrameLayout playerRoot;
    private FrameLayout controlsOverlay;
    private TextView playPauseButton;
    private SeekBar timeline;
    private TextView playbackTime;
    private TextView audioQuickButton;
    private TextView nextEpisodeButton;
    private TextView playbackStatus;
    private ProgressBar bufferingIndicator;
    /**
     * Filled from intent extras in onCreate; server, token and deviceId must be present or the
     * activity finishes before anything is built.
     */
    private String server, token, deviceId, presenceId, mediaJson, playerTitle, fileExtension;
    private String continuePreferenceKey, subtitleUrl, subtitleMimeType;
    private String playerPreferencesKey;
    private Dialog playbackSettingsDialog;
    private LinearLayout playbackSettingsRoot;
    private int mediaId;
    private JSONObject nextEpisode;
    private int nextEpisodeCountdown;
    /**
     * libraryStream is true whenever streamPath is not an `/api/m3u/` path; hlsStream comes only
     * from a `.m3u8` file extension; savedQualityApplied makes applySavedQuality run once per
     * activity.
     */
    private boolean isSeries, libraryStream, hlsStream, savedQualityApplied, isLiveChannel;
    /**
     * Times use SystemClock.elapsedRealtime; playbackStartupMs stays -1 until the first
     * STATE_READY, and diagnostics show it as pending until then.
     */
    private long resumePosition, playbackStartupMs = -1L, playbackRequestStartedAtMs;
    private boolean controlsVisible = true;
    private boolean seeking;
    /**
     * 1.0 on phones and LARGE_SCREEN_UI_SCALE on TV or sw600dp; set in onCreate before
     * buildPremiumControls calls dp().
     */
    private float playerUiScale = 1.0F;
    /**
     * Fraction of the subtitle view height passed to setFractionalTextSize; 0.0533 is the default
     * and the 100% reference for subtitleScaleLabel.
     */
    private float subtitleScale;
    private boolean autoHideControls = true;
    private boolean controlsLocked;
    /**
     * Auto-hide delay in ms; the settings page offers only 2000, 3500 and 5000, and 3500 is used
     * when nothing is stored.
     */
    private int controlsHideDelayMs = 3500;
    /**
     * Snapshot of one supported track: its group, its index inside that group, a display label and
     * whether it was selected when the snapshot was taken. The selected flag does not follow later
     * changes; a fresh list is built on every render.
     */
    private static final class TrackOption {
        final Tracks.Group group;
        final int index;
        final String label;
        final boolean selected;
        TrackOption(Tracks.Group group, int index, String label, boolean selected) {
            this.group = group; this.index = index; this.label = label; this.selected = selected;
        }
    }
    /**
     * Shared by both error fallbacks and the AVI path, so at most one transcode retry is made per
     * activity.
     */
    private boolean transcodeFallbackAttempted;
    /**
     * settingsWideLayout is fixed when the dialog is created (width at least 720dp); an empty
     * settingsCategory means the category list is shown instead of a page.
     */
    private boolean settingsWideLayout;
    private String settingsCategory = "";
    /**
     * Error code name of the last PlaybackException, shown on the diagnostics page and used for
     * its navigation status line.
     */
    private String lastPlaybackError = "";
    /**
     * The `/api/m3u/<id>/stream` path from the intent; m3uPlaybackStreamPath is the path or URL
     * the reservation returned, which the transcode retry prefers.
     */
    private String m3uStreamPath;
    private String m3uPlaybackStreamPath;
    /**
     * True when the reservation returned an absolute http(s) URL rather than a server path; it
     * disables the M3U transcode retry and changes the diagnostics source text.
     */
    private boolean directM3uPlayback;
    /**
     * Copy of the authenticated headers, kept so requestM3uPlayback can restore them on the data
     * source factory after it has used provider-only headers.
     */
    private Map<String, String> authenticatedPlaybackHeaders;
    private DefaultHttpDataSource.Factory dataSourceFactory;
    /**
     * Set on the UI thread once a reservation succeeds; each session post method checks it before
     * sending anything.
     */
    private String playbackSessionId;
    /**
     * Set by the first /error or /end post so only one terminal post is sent; /heartbeat stops
     * once it is true.
     */
    private boolean playbackSessionEnded;
    private boolean playbackStartupRecorded;
    /**
     * True between onStop and onStart; preparePlayer checks it so a late reservation reply or
     * retry does not start playback in the background.
     */
    private boolean stopped;
    /**
     * Main-looper Handler used for every periodic task and timeout, not only the heartbeat;
     * onDestroy clears all of its callbacks in one call.
     */
    private final Handler heartbeatHandler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so presence updates, session posts and the reservation run one at a time in
     * submission order.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    private final Runnable controlsTimeout = () -> setControlsVisible(false, true);
    /**
     * Redraws the time label and timeline every 500 ms; it reposts only while the player exists,
     * and onStop/onStart remove and restart it.
     */
    private final Runnable progressRefresh = new Runnable() {
        @Override public void run() {
            updatePlaybackControls();
            if (player != null) heartbeatHandler.postDelayed(this, 500);
        }
    };
    /**
     * One tick per second; for a countdown of 10, the first tick shows 10 and the tick that shows
     * 1 drops the count to 0 and calls playNextEpisode, about 9 s after the first post.
     */
    private final Runnable nextEpisodeCountdownTask = new Runnable() {
        @Override public void run() {
            // Cancelling from the next button sets the count to 0, so a tick that is already
            // queued ends here without restarting the chain.
            if (nextEpisode == null || nextEpisodeButton == null || nextEpisodeCountdown <= 0) return;
            nextEpisodeButton.setText("Siguiente en " + nextEpisodeCountdown + " s · cancelar");
            nextEpisodeCountdown--;
            if (nextEpisodeCountdown <= 0) playNextEpisode();
            else heartbeatHandler.postDelayed(this, 1000);
        }
    };

    /**
     * Saves the continue-watching entry every 5 s while the player exists; onStop does not remove
     * it.
     */
    private final Runnable progressSave = new Runnable() {
        @Override public void run() {
            saveContinueProgress();
            if (player != null) heartbeatHandler.postDelayed(this, 5000);
        }
    };
    /**
     * Every 15 s, sends the presence state and, when an M3U session is open, a session heartbeat;
     * it reposts even after onStop and stops only when onDestroy clears the handler.
     */
    private final Runnable heartbeat = new Runnable() {
        @Override public void run() {
            sendPlaybackState(player != null && player.isPlaying());
            sendM3uPlaybackHeartbeat();
            heartbeatHandler.postDelayed(this, 15_000);
        }
    };

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Screen-on is added unconditionally here and cleared below if the keep-awake preference
        // is off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // The scale must be known before buildPremiumControls, because dp() and settingsText read
        // it.
        playerUiScale = isLargeScreenPlayerUi() ? LARGE_SCREEN_UI_SCALE : 1.0F;
        server = getIntent().getStringExtra("server");
        token = getIntent().getStringExtra("token");
        deviceId = getIntent().getStringExtra("deviceId");
        mediaId = getIntent().getIntExtra("mediaId", 0);
        presenceId = getIntent().getStringExtra("presenceId");
        mediaJson = getIntent().getStringExtra("mediaJson");
        continuePreferenceKey = getIntent().getStringExtra("continuePreferenceKey");
        playerPreferencesKey = getIntent().getStringExtra("playerPreferencesKey");
        // All per-user player preferences are stored as this key plus a suffix, for example
        // `player_preferences_speed` when no key is passed.
        if (playerPreferencesKey == null || playerPreferencesKey.isEmpty()) playerPreferencesKey = "player_preferences";
        SharedPreferences playerPreferences = getSharedPreferences("videoclub", MODE_PRIVATE);
        // The three control-behaviour preferences are read before buildPremiumControls, which
        // hides the overlay at once when controlsLocked is true.
        controlsHideDelayMs = playerPreferences.getInt(playerPreferencesKey + "_hide_delay", 3500);
        autoHideControls = playerPreferences.getBoolean(playerPreferencesKey + "_auto_hide", true);
        controlsLocked = playerPreferences.getBoolean(playerPreferencesKey + "_controls_locked", false);
        String nextEpisodeJson = getIntent().getStringExtra("nextEpisode");
        if (nextEpisodeJson != null && !nextEpisodeJson.isEmpty()) {
            // Malformed JSON is only logged; nextEpisode stays null, so no next button is built
            // and the ENDED handler skips the countdown.
            try { nextEpisode = new JSONObject(nextEpisodeJson); }
            catch (JSONException error) { Log.w("Milenariotv", "Siguiente episodio no válido.", error); }
        }
        isSeries = getIntent().getBooleanExtra("isSeries", false);
        isLiveChannel = getIntent().getBooleanExtra("isLiveChannel", false);
        resumePosition = getIntent().getLongExtra("resumePosition", 0);
        String streamPath = getIntent().getStringExtra("streamPath");
        // Only paths starting with `/api/m3u/` take the reservation flow; a null or other path
        // counts as a library stream.
        m3uStreamPath = streamPath != null && streamPath.startsWith("/api/m3u/") ? streamPath : null;
        libraryStream = m3uStreamPath == null;
        fileExtension = getIntent().getStringExtra("fileExtension");
        hlsStream = ".m3u8".equalsIgnoreCase(fileExtension);
        playerTitle = getIntent().getStringExtra("title"); if (playerTitle == null) playerTitle = "";
        subtitleUrl = getIntent().getStringExtra("subtitleUrl");
        subtitleMimeType = getIntent().getStringExtra("subtitleMimeType");

        // Required extras: a server accepted by ApiConfig.isAllowedBase, a token, a non-empty
        // deviceId and a non-zero mediaId; otherwise the activity closes before creating the
        // player.
        if (server == null || !ApiConfig.isAllowedBase(server) || token == null ||
                deviceId == null || deviceId.isEmpty() || mediaId == 0) { finish(); return; }

        playerView = new PlayerView(this);
        playerView.setUseController(false);
        // The keep-awake preference defaults to true; when it is off, the window flag added at the
        // top of onCreate is cleared as well.
        playerView.setKeepScreenOn(playerPreferences.getBoolean(playerPreferencesKey + "_keep_awake", true));
        if (!playerView.getKeepScreenOn()) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Must follow the intent parsing, because the overlay reads playerTitle, isSeries,
        // nextEpisode and controlsLocked.
        buildPremiumControls();

        // These headers go on every request made by the data source factory; X-Client-Session is
        // added only when a presence id exists.
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + token);
        headers.put("X-App-Client", "android");
        headers.put("X-App-Install", deviceId);
        headers.put("User-Agent", "Milenariotv/1.5.63 Android");
        if (presenceId != null && !presenceId.isEmpty()) headers.put("X-Client-Session", presenceId);
        // The map is copied before the factory receives it, so this snapshot stays available for
        // restoring server headers later.
        authenticatedPlaybackHeaders = Collections.unmodifiableMap(new HashMap<>(headers));
        // 15 s connect and 60 s read timeouts; redirects between http and https are not followed.
        dataSourceFactory = new DefaultHttpDataSource.Factory()
                .setUserAgent("Milenariotv/1.5.63 Android").setConnectTimeoutMs(15_000).setReadTimeoutMs(60_000)
                .setAllowCrossProtocolRedirects(false).setDefaultRequestProperties(Collections.unmodifiableMap(headers));
        // Buffers between 30 s and 60 s ahead, starts after 1.5 s is buffered and resumes after a
        // rebuffer once 3 s is buffered; time thresholds take priority over size limits.
        DefaultLoadControl loadControl = new DefaultLoadControl.Builder()
                .setBufferDurationsMs(30_000, 60_000, 1_500, 3_000)
                .setPrioritizeTimeOverSizeThresholds(true)
                .build();
        player = new ExoPlayer.Builder(this)
                .setLoadControl(loadControl)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(dataSourceFactory)).build();
        playerView.setPlayer(player);
        // Stored values are clamped: volume to [0, 1] and speed to [0.5, 2], so a stored speed of
        // 3 plays at 2×.
        player.setVolume(Math.max(0f, Math.min(1f, playerPreferences.getFloat(playerPreferencesKey + "_volume", 1f))));
        player.setPlaybackSpeed(Math.max(0.5f, Math.min(2f, playerPreferences.getFloat(playerPreferencesKey + "_speed", 1f))));
        // A stored resize mode is applied only if it is FIT, ZOOM or FILL; any other value leaves
        // the PlayerView default.
        int savedResizeMode = playerPreferences.getInt(playerPreferencesKey + "_resize_mode", AspectRatioFrameLayout.RESIZE_MODE_FIT);
        if (savedResizeMode == AspectRatioFrameLayout.RESIZE_MODE_FIT || savedResizeMode == AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                || savedResizeMode == AspectRatioFrameLayout.RESIZE_MODE_FILL) playerView.setResizeMode(savedResizeMode);
        // The intent extra wins; otherwise the shared `subtitleScale` preference is used, then
        // 0.0533.
        subtitleScale = getIntent().getFloatExtra("subtitleScale", getSharedPreferences("videoclub", MODE_PRIVATE).getFloat("subtitleScale", 0.0533f));
        if (playerView.getSubtitleView() != null) {
            playerView.getSubtitleView().setFractionalTextSize(subtitleScale);
        }
        // The per-key preference overrides the intent's showSubtitles extra; disabling the text
        // track type hides every subtitle track, including the side-loaded one.
        boolean showSubtitles = playerPreferences.getBoolean(playerPreferencesKey + "_subtitles_enabled",
                getIntent().getBooleanExtra("showSubtitles", true));
        TrackSelectionParameters.Builder selectedTracks = player.getTrackSelectionParameters()
                .buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !showSubtitles);
        String preferredAudioLanguage = playerPreferences.getString(playerPreferencesKey + "_audio_language", "");
        String preferredSubtitleLanguage = playerPreferences.getString(playerPreferencesKey + "_subtitle_language", "");
        // Saved languages act only as preferences for the track selector, not as fixed overrides,
        // so they still work when the new media's track groups differ.
        if (!preferredAudioLanguage.isEmpty()) selectedTracks.setPreferredAudioLanguage(preferredAudioLanguage);
        if (!preferredSubtitleLanguage.isEmpty()) selectedTracks.setPreferredTextLanguage(preferredSubtitleLanguage);
        player.setTrackSelectionParameters(selectedTracks.build());
        player.addListener(new Player.Listener() {
            // When playback pauses, the controls are shown and no hide timer is armed (keepTiming
            // is false); when it resumes, the hide timer starts.
            @Override public void onIsPlayingChanged(boolean playing) {
                sendPlaybackState(playing); updatePlayPauseLabel();
                if (playing) scheduleControlsHide();
                else setControlsVisible(true, false);
            }
            // Each fallback below returns after re-preparing, so the error is neither reported to
            // the session nor shown while a transcode retry is running.
            @Override public void onPlayerError(PlaybackException error) {
                lastPlaybackError = error.getErrorCodeName(); setControlsVisible(true, false);
                // Server-side M3U on-demand streams only: direct provider URLs, live channels and
                // HLS never get a transcode retry.
                if (m3uStreamPath != null && !directM3uPlayback && !isLiveChannel && !hlsStream && !transcodeFallbackAttempted && shouldTryTranscode(error)) {
                    transcodeFallbackAttempted = true;
                    Toast.makeText(PlayerActivity.this, "Formato no compatible; intentando convertir el vídeo…", Toast.LENGTH_LONG).show();
                    // Prefers the path from the reservation reply; addQuery appends `&transcode=1`
                    // or `?transcode=1` depending on whether a query is already present.
                    String requestPath = m3uPlaybackStreamPath == null ? m3uStreamPath : m3uPlaybackStreamPath;
                    preparePlayer(server + addQuery(requestPath, "transcode=1"), false); return;
                }
                // Library streams get the same single retry when the error is a container or
                // decoder failure.
                if (libraryStream && !transcodeFallbackAttempted && shouldTryTranscode(error)) {
                    transcodeFallbackAttempted = true;
                    Toast.makeText(PlayerActivity.this, "Códec no compatible; intentando convertir el vídeo…", Toast.LENGTH_LONG).show();
                    // Falls back to `/api/media/<mediaId>/stream` when the intent gave no path,
                    // matching the URL built in onCreate.
                    String fallbackPath = streamPath != null && !streamPath.isEmpty() ? streamPath : "/api/media/" + mediaId + "/stream";
                    preparePlayer(server + fallbackPath + "?transcode=1", false); return;
                }
                // Reached when no retry applies: the session is closed with an /error post (only
                // once) and the error code is shown.
                reportM3uPlaybackError(error.getErrorCodeName());
                Toast.makeText(PlayerActivity.this, "No se pudo reproducir: " + error.getErrorCodeName(), Toast.LENGTH_LONG).show();
            }
            @Override public void onTracksChanged(Tracks tracks) {
                updateQuickTrackButtons();
                // Saved quality can only be matched once video groups exist, so it is applied on
                // the first track change that contains one.
                if (!savedQualityApplied && !trackGroups(C.TRACK_TYPE_VIDEO).isEmpty()) {
                    savedQualityApplied = true; applySavedQuality();
                }
            }
            @Override public void onPlaybackStateChanged(int playbackState) {
                if (bufferingIndicator != null)
                    bufferingIndicator.setVisibility(playbackState == Player.STATE_BUFFERING
                            ? View.VISIBLE : View.GONE);
                if (playbackStatus != null)
                    playbackStatus.setText(playbackState == Player.STATE_BUFFERING
                            ? "Cargando vídeo…" : "");
                if (playbackState == Player.STATE_READY) {
                    // Startup time is recorded only for the first READY after a request; later
                    // rebuffers do not overwrite it.
                    if (playbackStartupMs < 0 && playbackRequestStartedAtMs > 0) {
                        playbackStartupMs = Math.max(0, SystemClock.elapsedRealtime() - playbackRequestStartedAtMs);
                    }
                    // Sends /started once per session; a no-op for library streams, which have no
                    // session.
                    recordM3uPlaybackStarted();
                    scheduleControlsHide();
                }
                if (playbackState == Player.STATE_ENDED) {
                    // Saving at the end removes a finished item from continue watching, since the
                    // position is within the final 30 s.
                    saveContinueProgress();
                    endM3uPlaybackSession();
                    setControlsVisible(true, false);
                    // With the auto-next preference on, a 10-tick countdown starts; otherwise the
                    // next button simply appears for a manual start.
                    if (nextEpisode != null && playerPreferences.getBoolean(
                            playerPreferencesKey + "_auto_next", false)) {
                        if (nextEpisodeButton != null) nextEpisodeButton.setVisibility(View.VISIBLE);
                        nextEpisodeCountdown = 10;
                        // Removing before posting prevents two countdown chains from ticking twice
                        // a second if ENDED is reported again.
                        heartbeatHandler.removeCallbacks(nextEpisodeCountdownTask);
                        heartbeatHandler.post(nextEpisodeCountdownTask);
                    } else if (nextEpisodeButton != null) {
                        nextEpisodeButton.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
        // Starts the 500 ms refresh; scheduleControlsHide here only clears timers, because the
        // player is not yet playing.
        heartbeatHandler.post(progressRefresh);
        scheduleControlsHide();

        // Library items with no explicit path use `/api/media/<mediaId>/stream` on the configured
        // server.
        String streamUrl = server + (streamPath == null || streamPath.isEmpty()
                ? "/api/media/" + mediaId + "/stream" : streamPath);
        // AVI library files are requested as a transcode from the start, and the flag is set so
        // the error handler does not retry the same request.
        boolean unsupportedContainer = libraryStream && ".avi".equalsIgnoreCase(fileExtension);
        if (unsupportedContainer) {
            transcodeFallbackAttempted = true;
            streamUrl += "?transcode=1";
            Toast.makeText(this, "Convirtiendo AVI a un formato compatible…", Toast.LENGTH_LONG).show();
        }
        // Baseline for the startup measurement; the M3U branch resets it just before reserving.
        if (playbackRequestStartedAtMs == 0) playbackRequestStartedAtMs = SystemClock.elapsedRealtime();
        // Non-live M3U paths must first reserve a session and get their playable URL; live
        // channels and library items are prepared immediately.
        if (m3uStreamPath != null && !isLiveChannel) {
            playbackRequestStartedAtMs = SystemClock.elapsedRealtime();
            requestM3uPlayback();
        } else {
            preparePlayer(streamUrl, hlsStream);
        }
        // The first heartbeat goes out at once; the first progress save waits 5 s, so there is a
        // position to store.
        heartbeatHandler.post(heartbeat);
        heartbeatHandler.postDelayed(progressSave, 5000);
    }


    /**
     * Builds the view tree: playerRoot holds the PlayerView, the controls overlay (top bar, centre
     * buttons, bottom timeline and actions) and, above them, the buffering spinner and status text
     * that stay visible when the overlay hides.
     */
    @SuppressWarnings("deprecation")
    private void buildPremiumControls() {
        playerRoot = new FrameLayout(this);
        playerRoot.setBackgroundColor(Color.BLACK);
        // PlayerView's own spinner is turned off; onPlaybackStateChanged drives bufferingIndicator
        // instead.
        playerView.setShowBuffering(PlayerView.SHOW_BUFFERING_NEVER);
        playerRoot.addView(playerView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        controlsOverlay = new FrameLayout(this);
        // The overlay itself takes no focus, so D-pad navigation lands on its buttons.
        controlsOverlay.setFocusable(false);
        playerRoot.addView(controlsOverlay, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout topBar = new LinearLayout(this);
        topBar.setGravity(Gravity.CENTER_VERTICAL);
        topBar.setPadding(dp(16), dp(12), dp(16), dp(24));
        topBar.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xcc000000, 0x77000000, 0x00000000}));
        topBar.addView(controlButton("‹", "Volver", v -> finish()),
                new LinearLayout.LayoutParams(dp(48), dp(48)));

        LinearLayout titleBlock = new LinearLayout(this);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        titleBlock.setPadding(dp(12), 0, dp(8), 0);
        TextView title = settingsText(playerTitle == null ?
                "Reproduciendo" : playerTitle, 17, Color.WHITE, true);
        title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
        titleBlock.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView kicker = settingsText(isSeries ? "SERIE · REPRODUCCIÓN" :
                "PELÍCULA · REPRODUCCIÓN", 10, 0xffb8c2d5, true);
        kicker.setLetterSpacing(.12f);
        titleBlock.addView(kicker, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        topBar.addView(titleBlock, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        // showPlaybackSettings resets the category to empty when it creates the dialog, so the
        // diagnostics category is set afterwards and rendered again.
        topBar.addView(controlButton("ⓘ", "Información técnica", v -> {
            showPlaybackSettings();
            settingsCategory = "diagnostics";
            renderPlaybackSettings();
        }), new LinearLayout.LayoutParams(dp(48), dp(48)));
        topBar.addView(controlButton("⚙", "Ajustes de reproducción", v -> showPlaybackSettings()),
                new LinearLayout.LayoutParams(dp(48), dp(48)));
        controlsOverlay.addView(topBar, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.TOP));

        LinearLayout center = new LinearLayout(this);
        center.setGravity(Gravity.CENTER);
        TextView rewind = controlButton("−10", "Retroceder 10 segundos", v -> seekBy(-10_000));
        // The initial label is replaced by updatePlayPauseLabel at the end of this method.
        TextView play = controlButton("Ⅱ", "Reproducir o pausar", v -> togglePlayback());
        play.setTextSize(30f * playerUiScale);
        playPauseButton = play;
        TextView forward = controlButton("+10", "Avanzar 10 segundos", v -> seekBy(10_000));
        LinearLayout.LayoutParams sideIcon = new LinearLayout.LayoutParams(dp(60), dp(60));
        sideIcon.setMargins(dp(12), 0, dp(12), 0); center.addView(rewind, sideIcon);
        LinearLayout.LayoutParams mainIcon = new LinearLayout.LayoutParams(dp(76), dp(76));
        mainIcon.setMargins(dp(16), 0, dp(16), 0); center.addView(play, mainIcon);
        center.addView(forward, sideIcon);
        controlsOverlay.addView(center, new FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setPadding(dp(22), dp(22), dp(22), dp(14));
        bottom.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xcc000000, 0x77000000, 0x00000000}));
        playbackTime = settingsText("00:00  /  --:--", 12, Color.WHITE, true);
        bottom.addView(playbackTime, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        timeline = new SeekBar(this);
        // The timeline works in thousandths of the duration; updatePlaybackControls and the touch
        // handlers convert positions in ms to and from that range.
        timeline.setMax(1000); timeline.setContentDescription("Posición del vídeo");
        timeline.setFocusable(true);
        timeline.setProgressTintList(ColorStateList.valueOf(PLAYER_ACCENT));
        timeline.setThumbTintList(ColorStateList.valueOf(Color.WHITE));
        timeline.setProgressBackgroundTintList(ColorStateList.valueOf(0x77ffffff));
        LinearLayout.LayoutParams timelineParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(36));
        bottom.addView(timeline, timelineParams);
        timeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // While the user drags, only the time label follows the thumb; for example progress
            // 250 of a 3,600,000 ms video shows 15:00.
            @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser && player != null) {
                    long duration = player.getDuration();
                    if (duration > 0) playbackTime.setText(formatPlaybackTime(progress * duration / bar.getMax())
                            + "  /  " + formatPlaybackTime(duration));
                }
            }
            // seeking stops updatePlaybackControls from moving the thumb under the finger; the
            // controls stay shown without a hide timer during the drag.
            @Override public void onStartTrackingTouch(SeekBar bar) {
                seeking = true; setControlsVisible(true, false);
            }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                if (player != null && player.getDuration() > 0) {
                    // The seek happens on release: duration × progress / 1000, so progress 500 of
                    // a 2 h video seeks to 3,600,000 ms.
                    player.seekTo(player.getDuration() * bar.getProgress() / bar.getMax());
                }
                seeking = false; scheduleControlsHide();
            }
        });
        LinearLayout actions = new LinearLayout(this);
        actions.setGravity(Gravity.CENTER_VERTICAL);
        // Shown or hidden by updateQuickTrackButtons, which keeps it visible only when more than
        // one supported audio track exists.
        audioQuickButton = controlButton("Audio", "Elegir audio",
                v -> openTrackPicker(C.TRACK_TYPE_AUDIO));
        actions.addView(audioQuickButton, new LinearLayout.LayoutParams(WRAP_CONTENT, dp(42)));
        actions.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1));
        // Built only when the intent supplied a valid next episode; it stays hidden until playback
        // reaches STATE_ENDED.
        if (nextEpisode != null) {
            nextEpisodeButton = controlButton("Siguiente", "Reproducir episodio siguiente", v -> {
                // During a countdown, a press cancels the automatic start and restores the label;
                // a second press then starts the next episode.
                if (nextEpisodeCountdown > 0) {
                    heartbeatHandler.removeCallbacks(nextEpisodeCountdownTask);
                    nextEpisodeCountdown = 0;
                    nextEpisodeButton.setText("Siguiente");
                } else playNextEpisode();
            });
            LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(WRAP_CONTENT, dp(42));
            nextParams.leftMargin = dp(8);
            actions.addView(nextEpisodeButton, nextParams);
            nextEpisodeButton.setVisibility(View.GONE);
        }
        actions.addView(controlButton("⛶", "Alternar pantalla completa",
                v -> toggleImmersiveMode()), new LinearLayout.LayoutParams(dp(48), dp(42)));
        bottom.addView(actions);
        controlsOverlay.addView(bottom, new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM));

        bufferingIndicator = new ProgressBar(this); bufferingIndicator.setVisibility(View.GONE);
        FrameLayout.LayoutParams bufferingParams = new FrameLayout.LayoutParams(dp(52), dp(52), Gravity.CENTER);
        playerRoot.addView(bufferingIndicator, bufferingParams);
        playbackStatus = settingsText("", 13, Color.WHITE, true);
        playbackStatus.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(MATCH_PARENT, dp(32), Gravity.CENTER);
        statusParams.topMargin = dp(54); playerRoot.addView(playbackStatus, statusParams);

        // Taps toggle the overlay, but are ignored while the controls are locked; showing passes
        // keepTiming so the hide timer restarts.
        playerView.setOnClickListener(v -> {
            if (controlsLocked) return;
            if (controlsVisible) setControlsVisible(false, false);
            else setControlsVisible(true, true);
        });
        controlsOverlay.setOnClickListener(v -> {
            if (controlsLocked) return;
            if (controlsVisible) setControlsVisible(false, false);
            else setControlsVisible(true, true);
        });
        // A long press is the only way to unlock from the video surface; it clears the saved lock,
        // shows the controls and consumes the event.
        playerView.setOnLongClickListener(v -> {
            if (!controlsLocked) return false;
            controlsLocked = false;
            getSharedPreferences("videoclub", MODE_PRIVATE).edit().putBoolean(playerPreferencesKey + "_controls_locked", false).apply();
            setControlsVisible(true, true);
            Toast.makeText(this, "Controles desbloqueados.", Toast.LENGTH_SHORT).show();
            return true;
        });
        // A lock restored from preferences hides the overlay immediately, without the fade used by
        // setControlsVisible.
        if (controlsLocked) { controlsOverlay.setVisibility(View.GONE); controlsVisible = false; }
        setContentView(playerRoot, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        updatePlayPauseLabel();
    }

    /**
     * Each button owns one GradientDrawable that its focus listener restyles in place; every click
     * also restarts the auto-hide timer after running the action.
     */
    private TextView controlButton(String label, String description, View.OnClickListener action) {
        TextView button = settingsText(label, 15, Color.WHITE, true);
        button.setGravity(Gravity.CENTER);
        button.setContentDescription(description);
        button.setFocusable(true); button.setClickable(true);
        GradientDrawable shape = new GradientDrawable(); shape.setColor(0x6610141a);
        shape.setCornerRadius(dp(28)); shape.setStroke(dp(1), 0x557a818a);
        button.setBackground(shape);
        button.setOnFocusChangeListener((v, focused) -> {
            shape.setColor(focused ? 0xcc292d33 : 0x6610141a);
            shape.setStroke(dp(focused ? 2 : 1), focused ? PLAYER_ACCENT : 0x557a818a);
        });
        button.setOnClickListener(view -> { action.onClick(view); scheduleControlsHide(); });
        return button;
    }

    /**
     * Reads the HIDE_NAVIGATION bit to decide which way to toggle: if it is set, all system bars
     * are shown; otherwise the immersive flag set used in onCreate is applied again.
     */
    @SuppressWarnings("deprecation") private void toggleImmersiveMode() {
        int visibility = getWindow().getDecorView().getSystemUiVisibility();
        boolean hidden = (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
        getWindow().getDecorView().setSystemUiVisibility(hidden ?
                View.SYSTEM_UI_FLAG_VISIBLE :
                View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }


    /**
     * Starts a new instance of this activity for the next episode and finishes this one, so this
     * instance's onStop and onDestroy save progress and close its session.
     */
    private void playNextEpisode() {
        if (nextEpisode == null) return;
        // `_progressId` takes precedence over `id`; a missing or non-positive id shows a message
        // and keeps the current episode.
        int nextId = nextEpisode.optInt("_progressId", nextEpisode.optInt("id", 0));
        if (nextId <= 0) {
            Toast.makeText(this, "El siguiente episodio no está disponible.", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            Intent intent = new Intent(PlayerActivity.this, PlayerActivity.class);
            String nextTitle = nextEpisode.optString("title", "Siguiente episodio");
            String seriesTitle = nextEpisode.optString("seriesTitle", "");
            if (!seriesTitle.isEmpty()) nextTitle = seriesTitle + " · " + nextTitle;
            intent.putExtra("server", server); intent.putExtra("token", token);
            intent.putExtra("deviceId", deviceId); intent.putExtra("mediaId", nextId);
            // Without `streamUrl`, the path is built from `id` alone, even when `_progressId`
            // supplied the media id.
            intent.putExtra("streamPath", nextEpisode.optString("streamUrl", "/api/media/" + nextEpisode.optInt("id") + "/stream"));
            intent.putExtra("fileExtension", nextEpisode.optString("fileExtension", ""));
            intent.putExtra("isLiveChannel", false);
            intent.putExtra("title", nextTitle);
            intent.putExtra("subtitleUrl", nextEpisode.optString("subtitleUrl", ""));
            intent.putExtra("subtitleMimeType", nextEpisode.optString("subtitleMimeType", "application/x-subrip"));
            intent.putExtra("presenceId", presenceId); intent.putExtra("mediaJson", nextEpisode.toString());
            intent.putExtra("isSeries", true);
            intent.putExtra("continuePreferenceKey", continuePreferenceKey);
            intent.putExtra("playerPreferencesKey", playerPreferencesKey);
            // The global showSubtitles preference is passed, but the per-key `_subtitles_enabled`
            // preference still wins in the new onCreate.
            intent.putExtra("showSubtitles", getSharedPreferences("videoclub", MODE_PRIVATE).getBoolean("showSubtitles", true));
            intent.putExtra("subtitleScale", subtitleScale);
            startActivity(intent); finish();
        } catch (Exception error) {
            Log.w("Milenariotv", "No se pudo iniciar el siguiente episodio.", error);
            Toast.makeText(this, "No se pudo iniciar el siguiente episodio.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Applies the stored `_quality` value: `auto` leaves adaptive selection; the original option
     * picks the tallest track; `<height>p` picks the first exact height match. For heights 480,
     * 720, 1080 and a saved value of `720p`, the 720 track is forced; with no match, no override
     * is added.
     */
    private void applySavedQuality() {
        String saved = getSharedPreferences("videoclub", MODE_PRIVATE).getString(playerPreferencesKey + "_quality", "auto");
        if ("auto".equals(saved)) return;
        ArrayList<TrackOption> options = trackOptions(trackGroups(C.TRACK_TYPE_VIDEO));
        TrackOption selected = null;
        int bestHeight = -1;
        for (TrackOption option : options) {
            int height = option.group.getTrackFormat(option.index).height;
            // Tracks with no known height cannot match any saved value and are skipped.
            if (height <= 0) continue;
            if ("Original · máxima disponible".equals(saved) && height > bestHeight) { selected = option; bestHeight = height; }
            if ((height + "p").equals(saved)) { selected = option; break; }
        }
        if (selected != null) player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .addOverride(new TrackSelectionOverride(selected.group.getMediaTrackGroup(), selected.index)).build());
    }

    /**
     * Hides the audio quick button unless there is an alternative track to pick from.
     */
    private void updateQuickTrackButtons() {
        if (player == null || audioQuickButton == null) return;
        boolean hasAlternativeAudio = trackOptions(trackGroups(C.TRACK_TYPE_AUDIO)).size() > 1;
        audioQuickButton.setVisibility(hasAlternativeAudio ? View.VISIBLE : View.GONE);
    }

    /**
     * After toggling, the label updates at once rather than waiting for onIsPlayingChanged, and
     * the controls are shown again with a fresh hide timer.
     */
    private void togglePlayback() {
        if (player == null) return;
        if (player.isPlaying()) player.pause(); else player.play();
        updatePlayPauseLabel();
        setControlsVisible(true, true);
    }

    private void updatePlayPauseLabel() {
        if (playPauseButton != null)
            playPauseButton.setText(player != null && player.isPlaying() ? "Ⅱ" : "▶");
    }

    /**
     * Clamps the target to [0, duration]; from 5 s, a −10 s seek lands on 0. With an unknown
     * duration, only the lower bound applies. Live items ignore seeks.
     */
    private void seekBy(long milliseconds) {
        if (player == null || player.isCurrentMediaItemLive()) return;
        long duration = player.getDuration(); long target = Math.max(0, player.getCurrentPosition() + milliseconds);
        if (duration > 0) target = Math.min(duration, target);
        player.seekTo(target); updatePlaybackControls(); setControlsVisible(true, true);
    }

    /**
     * Skipped while the user drags the timeline; for example a position of 90 s in a 360 s video
     * gives progress 250, and the buffered position sets the secondary bar the same way.
     */
    private void updatePlaybackControls() {
        if (player == null || timeline == null || seeking) return;
        long duration = player.getDuration(); long position = Math.max(0, player.getCurrentPosition());
        playbackTime.setText(formatPlaybackTime(position) + "  /  " + (duration > 0 ? formatPlaybackTime(duration) : "--:--"));
        if (duration > 0) {
            // Live items keep a timeline for display but cannot be dragged; an unknown duration
            // disables it and resets both bars to 0.
            timeline.setEnabled(!player.isCurrentMediaItemLive());
            timeline.setProgress((int) Math.min(timeline.getMax(), position * timeline.getMax() / duration));
            timeline.setSecondaryProgress((int) Math.min(timeline.getMax(),
                    Math.max(0, player.getBufferedPosition()) * timeline.getMax() / duration));
        } else { timeline.setEnabled(false); timeline.setProgress(0); timeline.setSecondaryProgress(0); }
    }

    /**
     * Formats milliseconds as `mm:ss`, or `h:mm:ss` from one hour up; 65,000 gives 01:05 and
     * 3,725,000 gives 1:02:05; negative input shows 00:00.
     */
    private String formatPlaybackTime(long milliseconds) {
        long seconds = Math.max(0, milliseconds / 1000); long hours = seconds / 3600;
        long minutes = seconds % 3600 / 60; long rest = seconds % 60;
        return hours > 0 ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, rest)
                : String.format(Locale.ROOT, "%02d:%02d", minutes, rest);
    }

    /**
     * Always cancels the pending hide first, then arms a new one only when auto-hide is on, the
     * player is playing and the controls are visible.
     */
    private void scheduleControlsHide() {
        heartbeatHandler.removeCallbacks(controlsTimeout);
        if (autoHideControls && player != null && player.isPlaying() && controlsVisible)
            heartbeatHandler.postDelayed(controlsTimeout, controlsHideDelayMs);
    }

    /**
     * A lock blocks showing but not hiding. Showing fades and slides the overlay in over 220 ms
     * and restarts the timer when keepTiming is true; hiding fades it out and sets it GONE only
     * when the animation ends.
     */
    private void setControlsVisible(boolean visible, boolean keepTiming) {
        if (controlsOverlay == null || controlsLocked && visible) return;
        heartbeatHandler.removeCallbacks(controlsTimeout);
        // No change of state: only the timer is refreshed when asked, so repeated calls do not
        // restart the animation.
        if (controlsVisible == visible) {
            if (keepTiming) scheduleControlsHide(); return;
        }
        controlsVisible = visible;
        if (visible) {
            controlsOverlay.setVisibility(View.VISIBLE); controlsOverlay.setAlpha(0f);
            controlsOverlay.setTranslationY(dp(8));
            controlsOverlay.animate().alpha(1f).translationY(0).setDuration(220).start();
            if (keepTiming) scheduleControlsHide();
        } else controlsOverlay.animate().alpha(0f).translationY(dp(8)).setDuration(220)
                .withEndAction(() -> controlsOverlay.setVisibility(View.GONE)).start();
    }

    /**
     * Play/pause and space always toggle playback. While the overlay is hidden, centre, enter, up
     * and down reveal it, and left and right seek 10 s. With the overlay visible, keys fall
     * through to normal focus navigation.
     */
    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_SPACE) {
            togglePlayback(); return true;
        }
        if (!controlsVisible && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN)) {
            setControlsVisible(true, true); return true;
        }
        if (!controlsVisible && keyCode == KeyEvent.KEYCODE_DPAD_LEFT) { seekBy(-10_000); return true; }
        if (!controlsVisible && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) { seekBy(10_000); return true; }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Lists supported tracks of one type in a single-choice dialog; with none available it only
     * shows a message.
     */
    private void openTrackPicker(int type) {
        ArrayList<TrackOption> options = trackOptions(trackGroups(type));
        ArrayList<String> labels = new ArrayList<>();
        for (TrackOption option : options) labels.add(option.label);
        if (options.isEmpty()) {
            Toast.makeText(this, type == C.TRACK_TYPE_AUDIO
                    ? "No hay otras pistas de audio disponibles." : "No hay subtítulos disponibles.", Toast.LENGTH_SHORT).show();
            return;
        }
        showTrackPicker(null, type, options, labels);
    }

    /**
     * Builds a one-shot text summary of the player state in an AlertDialog; it is a snapshot and
     * does not refresh.
     */
    private void showPlaybackInfo() {
        if (player == null) return;
        StringBuilder info = new StringBuilder();
        info.append("Estado: ").append(player.isPlaying() ? "reproduciendo" : "pausado");
        info.append("\nVídeo: ");
        VideoSize size = player.getVideoSize();
        info.append(size.width > 0 ? size.width + " × " + size.height : "no disponible");
        info.append("\nPistas compatibles:");
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (!group.isSupported()) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                Format format = group.getTrackFormat(i);
                info.append("\n· ").append(group.getType() == C.TRACK_TYPE_VIDEO ? "Vídeo"
                        : group.getType() == C.TRACK_TYPE_AUDIO ? "Audio" : "Subtítulos");
                if (format.codecs != null) info.append(" ").append(format.codecs);
                // Bitrate is reported in bits per second, so dividing by 1000 gives kb/s.
                if (format.bitrate > 0) info.append(" · ").append(format.bitrate / 1000).append(" kb/s");
                if (format.frameRate > 0) info.append(" · ").append(Math.round(format.frameRate)).append(" fps");
            }
        }
        // Buffer ahead is the buffered position minus the current one, floored at 0 and formatted
        // like a playback time.
        info.append("\nBúfer: ").append(formatPlaybackTime(Math.max(0, player.getBufferedPosition() - player.getCurrentPosition())));
        if (playbackRequestStartedAtMs > 0 && player.getPlaybackState() == Player.STATE_READY)
            info.append("\nInicio: ").append(formatPlaybackTime(SystemClock.elapsedRealtime() - playbackRequestStartedAtMs));
        info.append("\nVelocidad: ").append(player.getPlaybackParameters().speed).append("×");
        info.append("\nOrigen: ").append(directM3uPlayback ? "proveedor directo" : "servidor Milenario TV");
        info.append("\nÚltimo error: ").append(lastPlaybackError.isEmpty() ? "ninguno" : lastPlaybackError);
        new AlertDialog.Builder(this).setTitle("Diagnóstico de reproducción").setMessage(info.toString())
                .setPositiveButton("Cerrar", null).show();
    }

    /**
     * Reserves an M3U playback session. Fields are copied into final locals before the background
     * task runs, so it works from the values at call time. The path must be exactly
     * `/api/m3u/<positive id>/stream`; for `/api/m3u/42/stream` it POSTs to
     * `/api/m3u/42/playback`.
     */
    private void requestM3uPlayback() {
        final String requestStreamPath = m3uStreamPath;
        final String server = this.server, token = this.token, deviceId = this.deviceId;
        final String presenceId = this.presenceId;
        final long requestStartedAt = playbackRequestStartedAtMs;
        network.execute(() -> {
            HttpURLConnection connection = null;
            String reservedSessionId = null;
            try {
                List<String> segments = Uri.parse(requestStreamPath).getPathSegments();
                // Rejects anything but four segments with a numeric id that has no leading zero;
                // `/api/m3u/07/stream` fails here and shows the error message.
                if (segments.size() != 4 || !"api".equals(segments.get(0)) ||
                        !"m3u".equals(segments.get(1)) || !"stream".equals(segments.get(3)) ||
                        !segments.get(2).matches("[1-9][0-9]*")) {
                    throw new IllegalArgumentException("La ruta M3U no es válida.");
                }

                connection = (HttpURLConnection) new URL(server +
                        "/api/m3u/" + segments.get(2) + "/playback").openConnection();
                configurePlaybackConnection(connection, token, deviceId, presenceId);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                // A random key per call, sent as the request body's idempotencyKey field.
                JSONObject body = new JSONObject()
                        .put("idempotencyKey", UUID.randomUUID().toString());
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                int status = connection.getResponseCode();
                // Error responses are read from the error stream so their message field can be
                // shown; readResponse returns `{}` for a missing stream, which leads to the
                // default message.
                String response = readResponse(status >= 200 && status < 300
                        ? connection.getInputStream() : connection.getErrorStream());
                JSONObject data = new JSONObject(response);
                if (status < 200 || status >= 300)
                    throw new IllegalStateException(data.optString("message",
                            "No se pudo iniciar la reproducción."));

                // getString throws when sessionId or streamUrl is missing, which goes to the catch
                // block and releases any reservation already made.
                reservedSessionId = data.getString("sessionId");
                String streamUrl = data.getString("streamUrl").trim();
                boolean directProviderUrl = isDirectProviderUrl(streamUrl);
                // Only a server-relative M3U stream path or an absolute http(s) URL with a host is
                // accepted; anything else is treated as a failure.
                if (!isM3uServerStreamPath(streamUrl) && !directProviderUrl)
                    throw new IllegalArgumentException("El servidor devolvió una ruta de reproducción no válida.");
                final String sessionId = reservedSessionId;
                runOnUiThread(() -> {
                    playbackSessionId = sessionId;
                    m3uPlaybackStreamPath = streamUrl;
                    directM3uPlayback = directProviderUrl;
                    // The header switch must happen before preparePlayer: a provider URL gets only
                    // a User-Agent, while server paths get the full authenticated headers again.
                    dataSourceFactory.setDefaultRequestProperties(directProviderUrl
                            ? Collections.singletonMap("User-Agent", "Milenariotv/1.5.74 Android")
                            : authenticatedPlaybackHeaders);
                    playbackRequestStartedAtMs = requestStartedAt;
                    // If the activity is closing when the reply arrives, the new session is ended
                    // instead of being played.
                    if (isFinishing() || isDestroyed()) { endM3uPlaybackSession(); return; }
                    preparePlayer(directProviderUrl ? streamUrl : server + streamUrl, hlsStream);
                    // A reply that arrives after onStop leaves playback paused, as onStop does,
                    // and ends the new session.
                    if (stopped) endM3uPlaybackSession();
                });
            } catch (Exception error) {
                // Libera la reserva ya obtenida antes de avisar del fallo.
                if (reservedSessionId != null) {
                    try {
                        // Uses the explicit-argument overload because playbackSessionId has not
                        // been set yet, and the field-based overload would skip the post.
                        postPlaybackSession(server, token, deviceId, presenceId,
                                reservedSessionId + "/end", new JSONObject());
                    } catch (Exception ignored) {
                    }
                }
                runOnUiThread(() -> Toast.makeText(PlayerActivity.this,
                        error.getMessage() == null
                                ? "No se pudo reservar la reproducción." : error.getMessage(),
                        Toast.LENGTH_LONG).show());
            } finally {
                // Runs on both success and failure, so the connection is always disconnected.
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * True only for a relative value such as `/api/m3u/7/stream`; an absolute URL with the same
     * path, or an id with a leading zero, returns false.
     */
    private boolean isM3uServerStreamPath(String value) {
        if (value == null) return false;
        Uri uri = Uri.parse(value);
        List<String> segments = uri.getPathSegments();
        return uri.isRelative() && value.startsWith("/api/m3u/") && segments.size() == 4
                && "api".equals(segments.get(0)) && "m3u".equals(segments.get(1))
                && segments.get(2).matches("[1-9][0-9]*") && "stream".equals(segments.get(3));
    }

    private boolean isDirectProviderUrl(String value) {
        if (value == null || value.isEmpty()) return false;
        for (int i = 0; i < value.length(); i++) {
            if (Character.isWhitespace(value.charAt(i)) || Character.isISOControl(value.charAt(i)))
                return false;
        }
        Uri uri = Uri.parse(value); String scheme = uri.getScheme(); String host = uri.getHost();
        return ("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme))
                && host != null && !host.isEmpty();
    }

    /**
     * play() runs on every call made while the activity is not stopped, whether or not there is a
     * resume position. The seek to resumePosition applies to every prepared URL, including
     * transcode retries.
     */
    private void preparePlayer(String url, boolean hls) {
        if (player == null) return;
        // setMediaItem replaces the current item, so a transcode retry discards the failed source
        // before preparing the new URL.
        player.setMediaItem(createMediaItem(url, hls)); player.prepare();
        if (resumePosition > 0) player.seekTo(resumePosition); if (!stopped) player.play();
    }

    /**
     * Session heartbeats stop as soon as /end or /error has been sent.
     */
    private void sendM3uPlaybackHeartbeat() {
        if (playbackSessionId != null && !playbackSessionEnded)
            postPlaybackSession(playbackSessionId + "/heartbeat", new JSONObject());
    }

    /**
     * Startup time is measured from the reservation request, not from preparePlayer; for example
     * READY 2,400 ms after requesting sends startupMs 2400.
     */
    private void recordM3uPlaybackStarted() {
        if (playbackSessionId == null || playbackStartupRecorded) return;
        playbackStartupRecorded = true;
        long startupMs = Math.max(0, SystemClock.elapsedRealtime() - playbackRequestStartedAtMs);
        postPlaybackSession(playbackSessionId + "/started", jsonBody("startupMs", startupMs));
    }

    /**
     * Sends the error as the session's terminal post, with the code prefixed `exo_`; marking the
     * session ended keeps onStop and onDestroy from also sending /end.
     */
    private void reportM3uPlaybackError(String errorCode) {
        if (playbackSessionId == null || playbackSessionEnded) return;
        playbackSessionEnded = true;
        postPlaybackSession(playbackSessionId + "/error", jsonBody("errorCode", "exo_" + errorCode));
    }

    /**
     * Safe to call repeatedly from ENDED, onStop and onDestroy; only the first call with an open
     * session posts.
     */
    private void endM3uPlaybackSession() {
        if (playbackSessionId == null || playbackSessionEnded) return;
        playbackSessionEnded = true;
        postPlaybackSession(playbackSessionId + "/end", new JSONObject());
    }

    /**
     * Needs a session id as well as credentials; the overload below can post before the field is
     * set.
     */
    private void postPlaybackSession(String sessionPath, JSONObject body) {
        if (server == null || token == null || playbackSessionId == null) return;
        postPlaybackSession(server, token, deviceId, presenceId, sessionPath, body);
    }

    /**
     * This is fire-and-forget. The response code is read only so the request completes, and every
     * failure is ignored. Once onDestroy has shut the network executor down, a late post (the /end
     * of a reservation that arrived after it) runs on a thread of its own.
     */
    private void postPlaybackSession(String server, String token, String deviceId,
                                     String presenceId, String sessionPath, JSONObject body) {
        Executor executor = network.isShutdown() ? command -> new Thread(command).start() : network;
        executor.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(server +
                        "/api/playback-sessions/" + sessionPath).openConnection();
                configurePlaybackConnection(connection, token, deviceId, presenceId);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    /**
     * Shared request setup: redirects off, 8 s connect and read timeouts, and the same identifying
     * headers as the data source; a null deviceId is sent as an empty header.
     */
    static void configurePlaybackConnection(HttpURLConnection connection, String token,
                                            String deviceId, String presenceId) throws Exception {
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(8_000);
        connection.setReadTimeout(8_000);
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("X-App-Client", "android");
        connection.setRequestProperty("X-App-Install", deviceId == null ? "" : deviceId);
        connection.setRequestProperty("User-Agent", "Milenariotv/1.5.63 Android");
        if (presenceId != null && !presenceId.isEmpty())
            connection.setRequestProperty("X-Client-Session", presenceId);
    }

    /**
     * A null stream yields `{}` so callers can still parse JSON. Bytes are gathered in 4 KB chunks
     * and decoded as UTF-8 only at the end, so multi-byte characters split across chunks survive;
     * the try block closes the input.
     */
    static String readResponse(InputStream input) throws Exception {
        if (input == null) return "{}";
        try (InputStream stream = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int read; (read = stream.read(buffer)) != -1;) output.write(buffer, 0, read);
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Chooses the separator from the existing URL: `/a?x=1` becomes `/a?x=1&transcode=1`, and `/a`
     * becomes `/a?transcode=1`.
     */
    private String addQuery(String url, String query) {
        return url + (url.contains("?") ? "&" : "?") + query;
    }

    /**
     * JSONObject.put declares a checked exception, for example for a non-finite number; this wraps
     * it so callers can build bodies inline.
     */
    private JSONObject jsonBody(String name, Object value) {
        try {
            return new JSONObject().put(name, value);
        } catch (JSONException error) {
            throw new IllegalStateException("No se pudo preparar la solicitud de reproducción.", error);
        }
    }

    /**
     * The title becomes the media id. The MIME type is a hint from the extension, or HLS when
     * requested. A side-loaded subtitle is attached from `server + subtitleUrl`, marked as the
     * default track with an undetermined language.
     */
    private MediaItem createMediaItem(String url, boolean hls) {
        MediaItem.Builder item = new MediaItem.Builder().setUri(url).setMediaId(playerTitle);
        if (hls) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else {
            String videoMime = videoMimeType(fileExtension);
            if (videoMime != null) item.setMimeType(videoMime);
        }
        if (subtitleUrl != null && !subtitleUrl.isEmpty()) {
            String mime = subtitleMimeType == null ? MimeTypes.APPLICATION_SUBRIP : subtitleMimeType;
            // Only VTT, SubRip and SSA are passed on; any other MIME type, or a missing one, is
            // declared as SubRip.
            if (!MimeTypes.TEXT_VTT.equals(mime) && !MimeTypes.APPLICATION_SUBRIP.equals(mime)
                    && !MimeTypes.TEXT_SSA.equals(mime)) mime = MimeTypes.APPLICATION_SUBRIP;
            item.setSubtitleConfigurations(Collections.singletonList(new MediaItem.SubtitleConfiguration
                    .Builder(Uri.parse(server + subtitleUrl)).setMimeType(mime)
                    .setLanguage("und").setSelectionFlags(C.SELECTION_FLAG_DEFAULT).build()));
        }
        return item.build();
    }

    /**
     * Maps a dotted, case-insensitive extension to a container MIME type; an unknown extension
     * returns null, which leaves detection to the player.
     */
    private String videoMimeType(String extension) {
        if (extension == null) return null;
        switch (extension.toLowerCase(Locale.ROOT)) {
            case ".mp4": case ".m4v": case ".mov": return MimeTypes.VIDEO_MP4;
            case ".mkv": return MimeTypes.VIDEO_MATROSKA;
            case ".webm": return MimeTypes.VIDEO_WEBM;
            case ".ts": return MimeTypes.VIDEO_MP2T;
            case ".avi": return "video/x-msvideo";
            default: return null;
        }
    }

    /**
     * Only container-parsing and decoding failures lead to a transcode retry; network and HTTP
     * errors go straight to the error report.
     */
    private boolean shouldTryTranscode(PlaybackException error) {
        return error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED ||
                error.errorCode == PlaybackException.ERROR_CODE_PARSING_CONTAINER_MALFORMED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODING_FAILED ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES ||
                error.errorCode == PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED;
    }

    /**
     * Reuses an open dialog by re-rendering it. Otherwise it picks the wide layout at 720dp or
     * more, sizes the window and fades it in. On a 400×800dp phone at density 2, the width is
     * min(800 − 32, dp(384)) = 768 px and the height is min(1600 − 24, dp(752)) = 1504 px.
     */
    private void showPlaybackSettings() {
        if (player == null) return;
        if (playbackSettingsDialog != null && playbackSettingsDialog.isShowing()) {
            renderPlaybackSettings();
            return;
        }
        float density = getResources().getDisplayMetrics().density;
        int screenWidthDp = Math.round(getResources().getDisplayMetrics().widthPixels / density);
        settingsWideLayout = screenWidthDp >= 720;
        settingsCategory = "";
        playbackSettingsDialog = new Dialog(this);
        playbackSettingsRoot = new LinearLayout(this);
        playbackSettingsRoot.setOrientation(LinearLayout.VERTICAL);
        playbackSettingsRoot.setPadding(dp(22), dp(18), dp(22), dp(16));
        playbackSettingsRoot.setBackground(settingsPanelBackground());
        playbackSettingsDialog.setContentView(playbackSettingsRoot);
        // Acts on key release only, so one press is handled once. In the compact layout, back
        // first returns from a page to the category list; otherwise it closes the dialog with its
        // animation.
        playbackSettingsDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (event.getAction() != KeyEvent.ACTION_UP ||
                    (keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_ESCAPE)) {
                return false;
            }
            if (!settingsWideLayout && !settingsCategory.isEmpty()) {
                settingsCategory = ""; renderPlaybackSettings(); return true;
            }
            closePlaybackSettings(); return true;
        });
        // Clearing both references makes renderPlaybackSettings and closePlaybackSettings no-ops
        // once the dialog is gone.
        playbackSettingsDialog.setOnDismissListener(dialog -> {
            playbackSettingsDialog = null; playbackSettingsRoot = null;
        });
        renderPlaybackSettings();
        playbackSettingsDialog.show();
        WindowManager.LayoutParams params = playbackSettingsDialog.getWindow().getAttributes();
        params.width = Math.min(getResources().getDisplayMetrics().widthPixels - dp(16),
                dp(settingsWideLayout ? 1040 : screenWidthDp - 16));
        params.height = Math.min(getResources().getDisplayMetrics().heightPixels - dp(12),
                dp(settingsWideLayout ? 720 : Math.max(380, (int) (getResources().getDisplayMetrics().heightPixels / density * 0.94f))));
        params.gravity = settingsWideLayout ? Gravity.CENTER : Gravity.BOTTOM;
        playbackSettingsDialog.getWindow().setAttributes(params);
        playbackSettingsDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        playbackSettingsDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        WindowManager.LayoutParams windowParams = playbackSettingsDialog.getWindow().getAttributes();
        windowParams.dimAmount = .52f;
        playbackSettingsDialog.getWindow().setAttributes(windowParams);
        // Background blur exists only from Android 12 (API S); older versions just dim.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            playbackSettingsDialog.getWindow().setBackgroundBlurRadius(dp(24));
        }
        playbackSettingsDialog.getWindow().getDecorView().setAlpha(0f);
        playbackSettingsDialog.getWindow().getDecorView().animate().alpha(1f).setDuration(180).start();
    }

    private GradientDrawable settingsPanelBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(PLAYER_GLASS); shape.setCornerRadius(dp(settingsWideLayout ? 24 : 22));
        shape.setStroke(dp(1), 0x66ffffff); return shape;
    }

    /**
     * Rebuilds the whole panel from the current player and preference state; every settings action
     * calls it, and that is how checkmarks, badges and status lines stay current.
     */
    private void renderPlaybackSettings() {
        if (playbackSettingsRoot == null) return;
        playbackSettingsRoot.removeAllViews();
        playbackSettingsRoot.setBackground(settingsPanelBackground());

        LinearLayout header = new LinearLayout(this);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(0, 0, 0, dp(14));
        LinearLayout titleBlock = new LinearLayout(this);
        titleBlock.setOrientation(LinearLayout.VERTICAL);
        TextView kicker = settingsText("MILENARIO  /  REPRODUCCIÓN", 10, PLAYER_ACCENT, true);
        kicker.setLetterSpacing(.14f);
        titleBlock.addView(kicker, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        titleBlock.addView(settingsText("Ajustes de reproducción", 21, Color.WHITE, true),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        header.addView(titleBlock, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView close = settingsText("×", 27, 0xffbac4d0, false);
        close.setGravity(Gravity.CENTER);
        close.setContentDescription("Cerrar ajustes y volver al vídeo");
        close.setFocusable(true); close.setClickable(true); close.setBackground(settingsPill(false));
        close.setOnClickListener(view -> closePlaybackSettings());
        header.addView(close, new LinearLayout.LayoutParams(dp(44), dp(44)));
        playbackSettingsRoot.addView(header);

        View rule = new View(this); rule.setBackgroundColor(0x334e5965);
        playbackSettingsRoot.addView(rule, new LinearLayout.LayoutParams(MATCH_PARENT, dp(1)));
        playbackSettingsRoot.addView(createPlaybackContext(), new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1); contentParams.topMargin = dp(12);
        playbackSettingsRoot.addView(content, contentParams);

        // The wide layout shows the navigation and the selected page side by side; the compact
        // layout shows one of them, chosen by whether a category is set.
        if (settingsWideLayout) {
            content.addView(createSettingsNavigation(), new LinearLayout.LayoutParams(dp(240), MATCH_PARENT));
            View divider = new View(this); divider.setBackgroundColor(0x334e5965);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(dp(1), MATCH_PARENT); dividerParams.setMargins(dp(14), 0, dp(14), 0);
            content.addView(divider, dividerParams);
            content.addView(createSettingsCategoryPage(false), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        } else if (settingsCategory.isEmpty()) {
            content.addView(createSettingsNavigation(), new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        } else {
            content.addView(createSettingsCategoryPage(true), new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // Only the content area animates, so the header stays still on each re-render.
        content.setAlpha(0f); content.setTranslationY(dp(5));
        content.animate().alpha(1f).translationY(0).setDuration(150).start();
    }

    /**
     * Fades the panel out over 130 ms and dismisses at the end; the dismiss listener then clears
     * the references.
     */
    private void closePlaybackSettings() {
        if (playbackSettingsDialog == null || playbackSettingsRoot == null) return;
        playbackSettingsRoot.animate().alpha(0f).translationY(dp(8)).setDuration(130)
                .withEndAction(playbackSettingsDialog::dismiss).start();
    }

    /**
     * Snapshot of title, content kind, play state, resolution and position at render time; it
     * changes only when the panel is rendered again.
     */
    private View createPlaybackContext() {
        LinearLayout context = new LinearLayout(this);
        context.setGravity(Gravity.CENTER_VERTICAL); context.setPadding(dp(14), dp(10), dp(14), dp(10));
        GradientDrawable background = new GradientDrawable(); background.setColor(0x551a1d22);
        background.setCornerRadius(dp(12)); context.setBackground(background);
        LinearLayout titles = new LinearLayout(this); titles.setOrientation(LinearLayout.VERTICAL);
        TextView name = settingsText(playerTitle == null || playerTitle.trim().isEmpty() ?
                "Reproduciendo" : playerTitle, 13, Color.WHITE, true);
        name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); titles.addView(name);
        VideoSize videoSize = player.getVideoSize();
        String resolution = videoSize.width > 0 && videoSize.height > 0 ? videoSize.width + " × " + videoSize.height
                : "Resolución pendiente";
        String kind = isLiveChannel ? "CANAL EN DIRECTO" : isSeries ? "SERIE" : "PELÍCULA";
        String state = player.isPlaying() ? "REPRODUCIENDO"
                : player.getPlaybackState() == Player.STATE_BUFFERING ? "CARGANDO" : "EN PAUSA";
        TextView detail = settingsText(kind + "  ·  " + state + "  ·  " + resolution, 9, 0xffb8bec7, true);
        detail.setSingleLine(true);
        detail.setEllipsize(TextUtils.TruncateAt.END); detail.setLetterSpacing(.04f); titles.addView(detail);
        context.addView(titles, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        long duration = player.getDuration();
        String time = formatPlaybackTime(Math.max(0, player.getCurrentPosition())) + " / "
                + (duration > 0 ? formatPlaybackTime(duration) : "--:--");
        TextView position = settingsText(time, 10, 0xffe7e9ec, true);
        position.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); position.setPadding(dp(8), 0, 0, 0);
        context.addView(position, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));
        context.setContentDescription("Reproduciendo " + playerTitle + ". " + kind + ". " + state + ". " + resolution + ". " + time);
        return context;
    }

    /**
     * Builds one focusable row per category; clicking a row sets settingsCategory and re-renders,
     * which in the compact layout swaps the list for that page.
     */
    private ScrollView createSettingsNavigation() {
        LinearLayout navigation = new LinearLayout(this); navigation.setOrientation(LinearLayout.VERTICAL);
        navigation.setPadding(0, dp(2), 0, 0);
        TextView heading = settingsText("PERSONALIZA TU EXPERIENCIA", 10, 0xff8995a2, true);
        heading.setLetterSpacing(.10f); LinearLayout.LayoutParams headParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        headParams.bottomMargin = dp(10); navigation.addView(heading, headParams);
        // The three arrays are parallel and must keep the same order and length; the ids must
        // match the cases in createSettingsCategoryPage and the status, title and description
        // switches.
        String[] categories = {"quality", "audio", "subtitles", "speed", "screen", "behavior", "diagnostics"};
        String[] icons = {"▣", "♫", "CC", "↗", "▤", "⚙", "ⓘ"};
        String[] titles = {"Calidad de vídeo", "Audio e idiomas", "Subtítulos", "Velocidad", "Pantalla", "Comportamiento", "Información técnica"};
        for (int i = 0; i < categories.length; i++) {
            final String id = categories[i];
            LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), 0, dp(10), 0);
            boolean selected = id.equals(settingsCategory);
            row.setBackground(settingsNavigationBackground(selected, false));
            TextView icon = settingsText(icons[i], 16, selected ? PLAYER_ACCENT : 0xff9ba8b5, true);
            icon.setGravity(Gravity.CENTER); row.addView(icon, new LinearLayout.LayoutParams(dp(34), dp(42)));
            LinearLayout labels = new LinearLayout(this); labels.setOrientation(LinearLayout.VERTICAL);
            labels.setPadding(dp(8), dp(5), 0, dp(5));
            labels.addView(settingsText(titles[i], 13, selected ? Color.WHITE : 0xffd0d6dc, selected),
                    new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            String status = settingsCategoryStatus(id);
            TextView statusView = settingsText(status, 10, selected ? 0xff91c6cf : 0xff77828d, false);
            statusView.setSingleLine(true);
            statusView.setEllipsize(TextUtils.TruncateAt.END); labels.addView(statusView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
            row.addView(labels, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
            if (selected) row.addView(settingsText("›", 20, PLAYER_ACCENT, true));
            row.setFocusable(true); row.setClickable(true);
            row.setContentDescription(titles[i] + ". " + status);
            // The focus listener re-reads settingsCategory, so the highlight reflects the
            // selection at focus time, not at build time.
            row.setOnFocusChangeListener((view, focused) -> row.setBackground(settingsNavigationBackground(id.equals(settingsCategory), focused)));
            row.setOnClickListener(view -> { settingsCategory = id; renderPlaybackSettings(); });
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(58));
            rowParams.bottomMargin = dp(4); navigation.addView(row, rowParams);
        }
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false); scroll.addView(navigation); return scroll;
    }

    /**
     * Focus styling wins over selection, and a stroke is drawn only in those two states.
     */
    private GradientDrawable settingsNavigationBackground(boolean selected, boolean focused) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(focused ? 0xcc302329 : selected ? PLAYER_ACCENT_SOFT : Color.TRANSPARENT);
        background.setCornerRadius(dp(12));
        if (selected || focused) background.setStroke(dp(focused ? 2 : 1), focused ? 0xffff737a : 0x99e50914);
        return background;
    }

    /**
     * One-line summary per category for the navigation rows; an unknown id returns an empty
     * string.
     */
    private String settingsCategoryStatus(String category) {
        SharedPreferences preferences = getSharedPreferences("videoclub", MODE_PRIVATE);
        switch (category) {
            case "quality": {
                int variants = trackOptions(trackGroups(C.TRACK_TYPE_VIDEO)).size();
                return variants > 1 ? variants + " variantes disponibles" : "Automática"; }
            case "audio":
                return selectedTrackLabel(trackOptions(trackGroups(C.TRACK_TYPE_AUDIO)), "Audio disponible");
            case "subtitles":
                // The per-key preference is used when stored; otherwise the current disabled state
                // of the text track type decides.
                return preferences.getBoolean(playerPreferencesKey + "_subtitles_enabled",
                        !player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT))
                        ? "Activados" : "Desactivados";
            case "speed": return player.getPlaybackParameters().speed + "×";
            case "screen": return playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    ? "Ampliar" : playerView.getResizeMode() == AspectRatioFrameLayout.RESIZE_MODE_FILL
                    ? "Llenar" : "Ajustar";
            case "behavior": return preferences.getBoolean(playerPreferencesKey + "_auto_hide", true)
                    ? "Ocultar controles" : "Controles visibles";
            case "diagnostics": return lastPlaybackError.isEmpty() ? "Estado del vídeo" : "Error de reproducción";
            default: return "";
        }
    }

    /**
     * Builds the page for settingsCategory: an optional back link in compact mode, a title and
     * description, and a scrollable area filled by the category's builder.
     */
    private LinearLayout createSettingsCategoryPage(boolean compact) {
        LinearLayout page = new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL);
        // Reached only in the wide layout before any category is chosen.
        if (settingsCategory.isEmpty()) {
            page.addView(settingsText("Selecciona un ajuste", 15, 0xffaab4bd, false)); return page;
        }
        if (compact) {
            TextView back = settingsText("‹   TODOS LOS AJUSTES", 11, PLAYER_ACCENT, true);
            back.setLetterSpacing(.06f);
            back.setGravity(Gravity.CENTER_VERTICAL); back.setFocusable(true); back.setClickable(true);
            back.setContentDescription("Volver a categorías de ajustes");
            back.setOnClickListener(view -> { settingsCategory = ""; renderPlaybackSettings(); });
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(40));
            headerParams.bottomMargin = dp(8); page.addView(back, headerParams);
        }
        page.addView(settingsText(settingsCategoryTitle(settingsCategory), 18, Color.WHITE, true),
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView description = settingsText(settingsCategoryDescription(settingsCategory), 11, 0xff929da7, false);
        description.setPadding(0, dp(4), 0, dp(12)); page.addView(description, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(false);
        scroll.setClipToPadding(false); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(this); content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, dp(2), dp(6), dp(14)); scroll.addView(content);
        switch (settingsCategory) {
            case "quality": addCompactQualitySettings(content); break;
            case "audio": addCompactAudioSettings(content); break;
            case "subtitles":
                addCompactSubtitleSettings(content); break;
            case "speed": addCompactSpeedSettings(content); break;
            case "screen": addCompactScreenSettings(content); break;
            case "behavior":
                addCompactBehaviorSettings(content);
                TextView reset = compactButton("Restablecer valores predeterminados", false);
                LinearLayout.LayoutParams resetParams = centeredRowParams(dp(44)); resetParams.topMargin = dp(14);
                // Reset requires confirmation, then re-renders so every control shows the restored
                // defaults.
                content.addView(reset, resetParams); reset.setOnClickListener(view -> {
                    new AlertDialog.Builder(this).setTitle("Restablecer ajustes")
                            .setMessage("Se restaurarán las preferencias de reproducción guardadas para esta cuenta en este dispositivo.")
                            .setNegativeButton("Cancelar", null)
                            .setPositiveButton("Restablecer", (dialog, which) -> { resetPlayerPreferences(); renderPlaybackSettings(); })
                            .show(); });
                break;
            case "diagnostics": addDiagnosticSettings(content); break;
        }
        page.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1)); return page;
    }

    private String settingsCategoryTitle(String category) {
        switch (category) {
            case "quality": return "Calidad de vídeo";
            case "audio": return "Audio e idiomas";
            case "subtitles": return "Subtítulos";
            case "speed": return "Velocidad de reproducción";
            case "screen": return "Pantalla y encuadre";
            case "behavior": return "Comportamiento";
            case "diagnostics": return "Información técnica";
            default: return "Ajustes";
        }
    }

    private String settingsCategoryDescription(String category) {
        switch (category) {
            case "quality": return "Solo se muestran variantes que ofrece la fuente.";
            case "audio": return "Elige entre las pistas compatibles de este vídeo.";
            case "subtitles": return "Activa pistas disponibles y ajusta su lectura.";
            case "speed": return "La velocidad cambia al instante, sin reiniciar el vídeo.";
            case "screen": return "Ajusta el encuadre manteniendo la proporción.";
            case "behavior": return "Preferencias guardadas para esta cuenta y dispositivo.";
            case "diagnostics": return "Datos expuestos por Media3; no se muestran tokens ni URL privadas.";
            default: return "";
        }
    }

    /**
     * Fuller diagnostics than showPlaybackInfo, re-rendered by its refresh button. Speed uses two
     * significant digits, so 0.75 shows `0.75×` and 1 shows `1.0×`; the source line tells
     * direct-provider, server-relayed M3U and library streams apart.
     */
    private void addDiagnosticSettings(LinearLayout panel) {
        StringBuilder info = new StringBuilder();
        String kind = isLiveChannel ? "Canal en directo" : isSeries ? "Serie" : "Película";
        info.append("Contenido  ·  ").append(playerTitle == null || playerTitle.isEmpty() ? "Reproduciendo" : playerTitle);
        info.append("\nTipo  ·  ").append(kind);
        info.append("\nEstado  ·  ").append(player.isPlaying() ? "Reproduciendo" : player.getPlaybackState() == Player.STATE_BUFFERING ? "Cargando" : "En pausa");
        info.append("\nResolución real  ·  ");
        VideoSize videoSize = player.getVideoSize();
        info.append(videoSize.width > 0 ? videoSize.width + " × " + videoSize.height : "Aún no disponible");
        long duration = player.getDuration();
        info.append("\nPosición  ·  ").append(formatPlaybackTime(Math.max(0, player.getCurrentPosition())))
                .append(" / ").append(duration > 0 ? formatPlaybackTime(duration) : "--:--");
        info.append("\nInicio de reproducción  ·  ");
        info.append(playbackStartupMs >= 0 ? playbackStartupMs + " ms" : "Pendiente");
        info.append("\nAudio seleccionado  ·  ").append(selectedTrackLabel(trackOptions(trackGroups(C.TRACK_TYPE_AUDIO)), "No disponible"));
        boolean subtitlesDisabled = player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
        info.append("\nSubtítulos  ·  ").append(subtitlesDisabled ? "Desactivados"
                : selectedTrackLabel(trackOptions(trackGroups(C.TRACK_TYPE_TEXT)), "Activos"));
        info.append("\nPistas compatibles");
        boolean hasSupportedTrack = false;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (!group.isSupported()) continue;
            for (int i = 0; i < group.length; i++) {
                if (!group.isTrackSupported(i)) continue;
                hasSupportedTrack = true; Format format = group.getTrackFormat(i);
                info.append("\n· ").append(group.getType() == C.TRACK_TYPE_VIDEO ? "Vídeo"
                        : group.getType() == C.TRACK_TYPE_AUDIO ? "Audio" : "Subtítulos");
                if (format.codecs != null) info.append(" · ").append(format.codecs);
                if (format.bitrate > 0) info.append(" · ").append(format.bitrate / 1000).append(" kb/s");
                if (format.frameRate > 0) info.append(" · ").append(Math.round(format.frameRate)).append(" fps");
            }
        }
        if (!hasSupportedTrack) info.append("\nAún no hay pistas disponibles.");
        info.append("\nBúfer  ·  ").append(formatPlaybackTime(Math.max(0, player.getBufferedPosition() - player.getCurrentPosition())));
        info.append("\nVelocidad  ·  ").append(String.format(Locale.ROOT, "%.2g×", player.getPlaybackParameters().speed));
        info.append("\nFuente  ·  ").append(directM3uPlayback ? "Proveedor M3U directo"
                : m3uStreamPath != null ? "Canal M3U a través del servidor" : "Biblioteca del servidor");
        info.append("\nFormato  ·  ").append(hlsStream ? "HLS" : "Reproducción directa")
                .append(transcodeFallbackAttempted ? " · conversión activada" : "");
        info.append("\nÚltimo error  ·  ").append(lastPlaybackError.isEmpty() ? "Ninguno" : lastPlaybackError);
        TextView text = settingsText(info.toString(), 13, 0xffd1d9df, false);
        text.setLineSpacing(dp(5), 1); text.setPadding(dp(14), dp(14), dp(14), dp(14));
        GradientDrawable box = new GradientDrawable(); box.setColor(0x661a2026);
        box.setCornerRadius(dp(12)); box.setStroke(dp(1), 0x44ffffff);
        text.setBackground(box); panel.addView(text, centeredRowParams(WRAP_CONTENT));
        TextView refresh = compactButton("Actualizar información", false);
        LinearLayout.LayoutParams refreshParams = centeredRowParams(dp(42)); refreshParams.topMargin = dp(12);
        panel.addView(refresh, refreshParams); refresh.setOnClickListener(view -> renderPlaybackSettings());
    }

    /**
     * Removes every per-key suffix and resets the running player to defaults. Subtitles follow the
     * intent's showSubtitles extra again; the scale returns to the intent value or 0.0533. The
     * shared `subtitleScale` key is not removed.
     */
    private void resetPlayerPreferences() {
        SharedPreferences preferences = getSharedPreferences("videoclub", MODE_PRIVATE);
        String[] suffixes = {
                "_volume", "_speed", "_resize_mode", "_quality", "_audio",
                "_audio_language", "_subtitle", "_subtitle_language",
                "_subtitle_scale", "_subtitles_enabled", "_hide_delay", "_auto_hide",
                "_keep_awake", "_auto_next", "_controls_locked"
        };
        SharedPreferences.Editor editor = preferences.edit();
        for (String suffix : suffixes) editor.remove(playerPreferencesKey + suffix);
        editor.apply();
        player.setVolume(1f);
        player.setPlaybackSpeed(1f);
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .clearOverrides()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT,
                        !getIntent().getBooleanExtra("showSubtitles", true))
                .build());
        playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
        playerView.setKeepScreenOn(true);
        subtitleScale = getIntent().getFloatExtra("subtitleScale", 0.0533f);
        if (playerView.getSubtitleView() != null)
            playerView.getSubtitleView().setFractionalTextSize(subtitleScale);
        autoHideControls = true; controlsHideDelayMs = 3500; controlsLocked = false;
        setControlsVisible(true, false); scheduleControlsHide(); updateQuickTrackButtons();
        Toast.makeText(this, "Ajustes de reproducción restablecidos.", Toast.LENGTH_SHORT).show();
    }

    /**
     * Keeps the first track per distinct height and sorts tallest first; heights 1080, 720, 720,
     * 480 give 1080, 720, 480. With fewer than two distinct heights there is nothing to choose, so
     * a message is shown instead.
     */
    private void addCompactQualitySettings(LinearLayout panel) {
        ArrayList<TrackOption> options = trackOptions(trackGroups(C.TRACK_TYPE_VIDEO));
        ArrayList<TrackOption> variants = new ArrayList<>();
        for (TrackOption option : options) {
            int height = option.group.getTrackFormat(option.index).height;
            if (height <= 0) continue;
            boolean exists = false;
            for (TrackOption saved : variants) {
                if (saved.group.getTrackFormat(saved.index).height == height) exists = true;
            }
            if (!exists) variants.add(option);
        }
        Collections.sort(variants, (left, right) -> Integer.compare(
                right.group.getTrackFormat(right.index).height,
                left.group.getTrackFormat(left.index).height));
        if (variants.size() < 2) {
            TextView unavailable = settingsText(variants.isEmpty() ? "La fuente no informa variantes de calidad seleccionables."
                    : "La fuente solo ofrece " + variants.get(0).group
                    .getTrackFormat(variants.get(0).index).height + "p.", 13, 0xff9da8b2, false);
            unavailable.setPadding(dp(2), dp(12), dp(2), dp(12)); panel.addView(unavailable); return;
        }
        String saved = getSharedPreferences("videoclub", MODE_PRIVATE)
                .getString(playerPreferencesKey + "_quality", "auto");
        addPlaybackOptionRow(panel, "Automática",
                "Media3 elige la variante según la reproducción.", "auto".equals(saved), () -> {
                    player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                            .clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
                    persistQuality("auto"); });
        for (TrackOption variant : variants) {
            int height = variant.group.getTrackFormat(variant.index).height; String label = height + "p";
            addPlaybackOptionRow(panel, label, variant.group.getTrackFormat(variant.index).width > 0
                            ? variant.group.getTrackFormat(variant.index).width + " × " + height
                            : "Variante ofrecida por la fuente", label.equals(saved)
                            || "Original · máxima disponible".equals(saved) && variant == variants.get(0), () -> {
                        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                                .addOverride(new TrackSelectionOverride(variant.group.getMediaTrackGroup(), variant.index)).build());
                        persistQuality(label); });
        }
    }

    /**
     * Stored as `auto` or `<height>p`, which are the values applySavedQuality matches on the next
     * track change.
     */
    private void persistQuality(String value) {
        getSharedPreferences("videoclub", MODE_PRIVATE).edit().putString(playerPreferencesKey + "_quality", value).apply();
        renderPlaybackSettings();
    }

    /**
     * Each toggle updates runtime state and its preference together, so the change takes effect
     * now and survives the next launch.
     */
    private void addCompactBehaviorSettings(LinearLayout panel) {
        SharedPreferences preferences = getSharedPreferences("videoclub", MODE_PRIVATE);
        addSettingsToggleRow(panel, "Ocultar controles",
                "Se ocultan durante la reproducción.", autoHideControls, enabled -> {
                    autoHideControls = enabled; preferences.edit().putBoolean(playerPreferencesKey + "_auto_hide", enabled).apply();
                    if (enabled) scheduleControlsHide(); else heartbeatHandler.removeCallbacks(controlsTimeout); });
        TextView timingTitle = settingsText("ESPERA ANTES DE OCULTAR", 10, 0xff8e9aa4, true);
        timingTitle.setLetterSpacing(.10f); LinearLayout.LayoutParams timingParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); timingParams.topMargin = dp(14); timingParams.bottomMargin = dp(8);
        panel.addView(timingTitle, timingParams);
        LinearLayout timingRow = settingsChoiceRow();
        // The two arrays are parallel; only these three delays can be picked here.
        int[] delays = {2000, 3500, 5000}; String[] delayLabels = {"2 s", "3,5 s", "5 s"};
        for (int i = 0; i < delays.length; i++) {
            final int delay = delays[i];
            TextView delayButton = compactButton(delayLabels[i], controlsHideDelayMs == delay);
            LinearLayout.LayoutParams delayParams = new LinearLayout.LayoutParams(0, dp(42), 1);
            delayParams.setMargins(0, 0, dp(6), 0); timingRow.addView(delayButton, delayParams);
            delayButton.setOnClickListener(view -> {
                controlsHideDelayMs = delay; preferences.edit().putInt(playerPreferencesKey + "_hide_delay", delay).apply();
                scheduleControlsHide(); renderPlaybackSettings(); });
        }
        panel.addView(timingRow);
        // The auto-next toggle appears only when a next episode exists; it is read when playback
        // ends.
        if (nextEpisode != null) addSettingsToggleRow(panel, "Siguiente episodio",
                "Iniciar al terminar; cuenta atrás cancelable.",
                preferences.getBoolean(playerPreferencesKey + "_auto_next", false),
                enabled -> preferences.edit().putBoolean(playerPreferencesKey + "_auto_next", enabled).apply());
        addSettingsToggleRow(panel, "Mantener pantalla encendida",
                "Evita que el dispositivo se suspenda.", playerView.getKeepScreenOn(), enabled -> {
                    playerView.setKeepScreenOn(enabled);
                    if (!enabled) getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    preferences.edit().putBoolean(playerPreferencesKey + "_keep_awake", enabled).apply(); });
        addSettingsToggleRow(panel, "Bloquear controles táctiles",
                "Mantén pulsado el vídeo para desbloquear.", controlsLocked, enabled -> {
                    controlsLocked = enabled;
                    preferences.edit().putBoolean(playerPreferencesKey + "_controls_locked", enabled).apply();
                    // Locking hides the controls at once; unlocking shows them and restarts the
                    // hide timer.
                    if (enabled) setControlsVisible(false, false); else setControlsVisible(true, true); });
    }

    private interface SettingsToggleAction { void onChanged(boolean enabled); }

    /**
     * Builds a toggle row with a yes/no badge. A click passes the opposite of the value captured
     * at build time, then re-renders so the next click sees the new value.
     */
    private void addSettingsToggleRow(LinearLayout panel, String title, String description,
                                      boolean enabled, SettingsToggleAction action) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(4), dp(10), dp(4));
        LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
        texts.addView(settingsText(title, 13, 0xffe4e8eb, true));
        TextView summary = settingsText(description, 10, 0xff89949d, false);
        summary.setMaxLines(2); summary.setEllipsize(TextUtils.TruncateAt.END); texts.addView(summary);
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView state = settingsText(enabled ? "SÍ" : "NO", 10, enabled ? 0xff76dee7 : 0xff9aa3aa, true);
        state.setGravity(Gravity.CENTER);
        GradientDrawable badge = new GradientDrawable(); badge.setColor(enabled ? 0x5530b4c4 : 0x33252d33);
        badge.setCornerRadius(dp(14)); badge.setStroke(dp(1), enabled ? 0x9949c4d2 : 0x55424b52); state.setBackground(badge);
        row.addView(state, new LinearLayout.LayoutParams(dp(52), dp(30)));
        row.setFocusable(true); row.setClickable(true);
        row.setContentDescription(title + ". " + description + ". " + (enabled ? "Activado" : "Desactivado"));
        row.setOnFocusChangeListener((view, focused) -> row.setBackgroundColor(focused ? 0x33e50914 : Color.TRANSPARENT));
        row.setOnClickListener(view -> { action.onChanged(!enabled); renderPlaybackSettings(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(58)); params.bottomMargin = dp(2);
        panel.addView(row, params);
    }

    /**
     * One row per supported audio track, with language, channel count and codec details; selecting
     * a row goes through selectTrackOption.
     */
    private void addCompactAudioSettings(LinearLayout panel) {
        ArrayList<TrackOption> options = trackOptions(trackGroups(C.TRACK_TYPE_AUDIO));
        if (options.isEmpty()) { panel.addView(settingsText("La fuente no ofrece pistas de audio compatibles.", 13, 0xff9da8b2, false)); return; }
        for (TrackOption option : options) {
            Format format = option.group.getTrackFormat(option.index); String detail = languageName(format.language);
            if (format.channelCount > 0) detail += " · " + format.channelCount + " canales";
            if (format.codecs != null && !format.codecs.isEmpty()) detail += " · " + format.codecs;
            addPlaybackOptionRow(panel, option.label, detail, option.selected, () -> selectTrackOption(option, C.TRACK_TYPE_AUDIO)); }
    }

    /**
     * The off row disables the text track type, drops any text override and stores the preference
     * as false. The track rows below re-enable subtitles when chosen.
     */
    private void addCompactSubtitleSettings(LinearLayout panel) {
        ArrayList<TrackOption> options = trackOptions(trackGroups(C.TRACK_TYPE_TEXT));
        boolean disabled = player.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT);
        addPlaybackOptionRow(panel, "Desactivados", "No mostrar subtítulos", disabled, () -> {
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).clearOverridesOfType(C.TRACK_TYPE_TEXT).build());
            getSharedPreferences("videoclub", MODE_PRIVATE).edit()
                    .putBoolean(playerPreferencesKey + "_subtitles_enabled", false).apply();
            updateQuickTrackButtons(); renderPlaybackSettings(); });
        if (options.isEmpty()) {
            TextView empty = settingsText("No hay pistas de subtítulos compatibles en esta fuente.", 12, 0xff9da8b2, false);
            empty.setPadding(dp(2), dp(10), dp(2), dp(10)); panel.addView(empty);
        }
        for (TrackOption option : options) {
            Format format = option.group.getTrackFormat(option.index); String detail = languageName(format.language);
            if (format.codecs != null && !format.codecs.isEmpty()) detail += " · " + format.codecs;
            // While subtitles are disabled, no track row shows as selected, even if the selector
            // still marks one.
            addPlaybackOptionRow(panel, option.label, detail, !disabled && option.selected,
                    () -> selectTrackOption(option, C.TRACK_TYPE_TEXT)); }
        TextView sizeTitle = settingsText("TAMAÑO DEL TEXTO", 10, 0xff8e9aa4, true);
        sizeTitle.setLetterSpacing(.12f); LinearLayout.LayoutParams sizeParams =
                new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); sizeParams.topMargin = dp(18); sizeParams.bottomMargin = dp(6);
        panel.addView(sizeTitle, sizeParams); addCompactSubtitleSizeSettings(panel);
    }

    /**
     * Builds a selectable option row; the focus listener builds a new background each time,
     * keeping selected rows highlighted after they lose focus.
     */
    private void addPlaybackOptionRow(LinearLayout panel, String title, String detail,
                                      boolean selected, Runnable action) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(10), dp(5), dp(10), dp(5));
        GradientDrawable background = new GradientDrawable(); background.setColor(selected ? PLAYER_ACCENT_SOFT : Color.TRANSPARENT);
        background.setCornerRadius(dp(9)); if (selected) background.setStroke(dp(1), 0x99e50914);
        row.setBackground(background);
        LinearLayout texts = new LinearLayout(this); texts.setOrientation(LinearLayout.VERTICAL);
        TextView titleView = settingsText(title, 13, selected ? Color.WHITE : 0xffd5dadf, selected); titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END); texts.addView(titleView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        TextView detailView = settingsText(detail, 10, 0xff89949d, false); detailView.setSingleLine(true);
        detailView.setEllipsize(TextUtils.TruncateAt.END); texts.addView(detailView, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        row.addView(texts, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        TextView mark = settingsText(selected ? "✓" : "", 17, PLAYER_ACCENT, true);
        mark.setGravity(Gravity.CENTER); row.addView(mark, new LinearLayout.LayoutParams(dp(28), dp(36)));
        row.setFocusable(true); row.setClickable(true);
        row.setContentDescription(title + ". " + detail + (selected ? ". Seleccionado" : ""));
        row.setOnFocusChangeListener((view, focused) -> {
            GradientDrawable focusedBackground = new GradientDrawable();
            focusedBackground.setColor(focused ? 0xcc302329 : selected ? PLAYER_ACCENT_SOFT : Color.TRANSPARENT);
            focusedBackground.setCornerRadius(dp(9)); if (focused || selected)
                focusedBackground.setStroke(dp(focused ? 2 : 1), focused ? 0xffff737a : 0x99e50914);
            row.setBackground(focusedBackground); });
        row.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, dp(56));
        params.bottomMargin = dp(2); panel.addView(row, params);
    }

    /**
     * Replaces any override of the same type with the chosen track, re-enabling subtitles when a
     * text track is picked. The label and a known language are stored, and onCreate later uses the
     * language as the preferred one.
     */
    private void selectTrackOption(TrackOption selected, int type) {
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters()
                .buildUpon().clearOverridesOfType(type);
        if (type == C.TRACK_TYPE_TEXT) builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
        builder.addOverride(new TrackSelectionOverride(selected.group.getMediaTrackGroup(), selected.index));
        player.setTrackSelectionParameters(builder.build());
        String prefKey = type == C.TRACK_TYPE_AUDIO ? "_audio" : "_subtitle";
        Format format = selected.group.getTrackFormat(selected.index);
        SharedPreferences.Editor editor = getSharedPreferences("videoclub", MODE_PRIVATE)
                .edit().putString(playerPreferencesKey + prefKey, selected.label);
        if (format.language != null && !"und".equals(format.language))
            editor.putString(playerPreferencesKey + prefKey + "_language", format.language);
        if (type == C.TRACK_TYPE_TEXT) editor.putBoolean(playerPreferencesKey + "_subtitles_enabled", true);
        editor.apply(); updateQuickTrackButtons(); renderPlaybackSettings();
    }

    /**
     * Only groups the device can play at all are included; unsupported tracks inside them are
     * filtered later by trackOptions.
     */
    private ArrayList<Tracks.Group> trackGroups(int type) {
        Tracks tracks = player.getCurrentTracks(); ArrayList<Tracks.Group> groups = new ArrayList<>();
        for (Tracks.Group group : tracks.getGroups()) if (group.getType() == type && group.isSupported()) groups.add(group);
        return groups;
    }

    /**
     * Flattens the groups into one list of supported tracks. A blank format label is replaced by
     * the language name plus codecs, for example Español · mp4a.40.2.
     */
    private ArrayList<TrackOption> trackOptions(ArrayList<Tracks.Group> groups) {
        ArrayList<TrackOption> options = new ArrayList<>();
        for (Tracks.Group group : groups) {
            for (int index = 0; index < group.length; index++) {
                if (!group.isTrackSupported(index)) continue;
                Format format = group.getTrackFormat(index); String label = format.label;
                if (label == null || label.trim().isEmpty()) {
                    label = languageName(format.language);
                    if (format.codecs != null && !format.codecs.isEmpty()) label += " · " + format.codecs;
                }
                options.add(new TrackOption(group, index, label, group.isTrackSelected(index)));
            }
        }
        return options;
    }

    /**
     * Returns the label of the first selected option, or the fallback text when none is selected.
     */
    private String selectedTrackLabel(ArrayList<TrackOption> options, String fallback) {
        for (TrackOption option : options) if (option.selected) return option.label;
        return fallback;
    }

    /**
     * Dialog variant of selectTrackOption. A non-null restoreDialog is dismissed and the settings
     * dialog reopened; openTrackPicker passes null, so the settings panel is re-rendered (a no-op
     * when it is closed).
     */
    private void showTrackPicker(Dialog restoreDialog, int type, ArrayList<TrackOption> options, ArrayList<String> labels) {
        if (options.isEmpty()) return;
        String title = type == C.TRACK_TYPE_AUDIO ? "Selecciona el audio" : "Selecciona los subtítulos";
        new AlertDialog.Builder(this).setTitle(title)
                .setSingleChoiceItems(labels.toArray(new String[0]), selectedOption(options), (dialog, which) -> {
                    TrackOption selected = options.get(which);
                    TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters()
                            .buildUpon().clearOverridesOfType(type);
                    if (type == C.TRACK_TYPE_TEXT) builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
                    builder.addOverride(new TrackSelectionOverride(selected.group.getMediaTrackGroup(), selected.index));
                    player.setTrackSelectionParameters(builder.build());
                    String prefKey = type == C.TRACK_TYPE_AUDIO ? "_audio" : "_subtitle";
                    Format format = selected.group.getTrackFormat(selected.index);
                    SharedPreferences.Editor editor = getSharedPreferences("videoclub", MODE_PRIVATE)
                            .edit().putString(playerPreferencesKey + prefKey, selected.label);
                    if (format.language != null && !"und".equals(format.language))
                        editor.putString(playerPreferencesKey + prefKey + "_language", format.language);
                    editor.apply(); dialog.dismiss();
                    if (restoreDialog != null) { restoreDialog.dismiss(); showPlaybackSettings(); }
                    else renderPlaybackSettings(); })
                .setNegativeButton("Cancelar", null).create().show();
    }

    /**
     * -1 tells the AlertDialog to preselect no item.
     */
    private int selectedOption(ArrayList<TrackOption> options) {
        for (int index = 0; index < options.size(); index++) if (options.get(index).selected) return index;
        return -1;
    }

    /**
     * Names languages in Spanish with the first letter capitalised, so `es` gives Español. An
     * empty tag or `und` gives a fixed placeholder, and a tag with no display name is returned
     * unchanged.
     */
    private String languageName(String tag) {
        if (tag == null || tag.isEmpty() || "und".equals(tag)) return "Idioma sin especificar";
        String display = Locale.forLanguageTag(tag).getDisplayLanguage(new Locale("es"));
        if (display.isEmpty()) return tag;
        return Character.toUpperCase(display.charAt(0)) + display.substring(1);
    }

    /**
     * The active button is found by comparing within 0.01, because stored and player speeds are
     * floats.
     */
    private void addCompactSpeedSettings(LinearLayout panel) {
        HorizontalScrollView scroller = new HorizontalScrollView(this);
        scroller.setHorizontalScrollBarEnabled(false);
        LinearLayout row = settingsChoiceRow();
        float[] speeds = {0.5f, 0.75f, 1f, 1.25f, 1.5f, 1.75f, 2f};
        String[] labels = {"0,5×", "0,75×", "1×", "1,25×", "1,5×", "1,75×", "2×"};
        for (int index = 0; index < speeds.length; index++) {
            final float speed = speeds[index];
            TextView button = compactButton(labels[index], Math.abs(player.getPlaybackParameters().speed - speed) < .01f);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(62), dp(44)); params.setMargins(0, 0, dp(6), 0); row.addView(button, params);
            button.setOnClickListener(view -> { player.setPlaybackSpeed(speed);
                getSharedPreferences("videoclub", MODE_PRIVATE).edit().putFloat(playerPreferencesKey + "_speed", speed).apply(); renderPlaybackSettings(); });
        }
        scroller.addView(row); panel.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));
    }

    /**
     * Unlike the other pages, this one restyles its three buttons in place on click instead of
     * re-rendering the panel.
     */
    private void addCompactScreenSettings(LinearLayout panel) {
        LinearLayout row = settingsChoiceRow();
        int[] modes = {AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FILL};
        String[] labels = {"Ajustar", "Ampliar", "Llenar"}; ArrayList<TextView> buttons = new ArrayList<>();
        for (int index = 0; index < modes.length; index++) {
            final int mode = modes[index]; boolean active = playerView.getResizeMode() == mode;
            TextView button = compactButton(labels[index], active); buttons.add(button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(42), 1); params.setMargins(dp(3), 0, dp(3), 0); row.addView(button, params);
            button.setOnClickListener(view -> { playerView.setResizeMode(mode);
                getSharedPreferences("videoclub", MODE_PRIVATE).edit().putInt(playerPreferencesKey + "_resize_mode", mode).apply();
                for (int buttonIndex = 0; buttonIndex < buttons.size(); buttonIndex++) setCompactButtonSelected(buttons.get(buttonIndex), modes[buttonIndex] == mode); });
        }
        panel.addView(row);
    }

    /**
     * Steps of 0.006 within 0.035–0.085; from the default 0.0533, one A+ gives 0.0593, shown as
     * 111%.
     */
    private void addCompactSubtitleSizeSettings(LinearLayout panel) {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER);
        TextView minus = compactButton("A−", false); row.addView(minus, new LinearLayout.LayoutParams(dp(54), dp(42)));
        TextView label = settingsText(subtitleScaleLabel(), 13, 0xffe7e9ec, true); label.setGravity(Gravity.CENTER);
        row.addView(label, new LinearLayout.LayoutParams(dp(92), dp(42)));
        TextView plus = compactButton("A+", false); row.addView(plus, new LinearLayout.LayoutParams(dp(54), dp(42)));
        minus.setOnClickListener(view -> { setSubtitleScale(Math.max(.035f, subtitleScale - .006f)); label.setText(subtitleScaleLabel()); });
        plus.setOnClickListener(view -> { setSubtitleScale(Math.min(.085f, subtitleScale + .006f)); label.setText(subtitleScaleLabel()); });
        panel.addView(row);
    }

    /**
     * Percent of the 0.0533 default; the bounds 0.035 and 0.085 show as 66% and 159%.
     */
    private String subtitleScaleLabel() { return Math.round(subtitleScale / .0533f * 100) + "%"; }

    /**
     * Writes both the shared key, which seeds future sessions and the next episode, and the
     * per-key value.
     */
    private void setSubtitleScale(float scale) {
        subtitleScale = scale;
        if (playerView.getSubtitleView() != null) playerView.getSubtitleView().setFractionalTextSize(subtitleScale);
        getSharedPreferences("videoclub", MODE_PRIVATE).edit()
                .putFloat("subtitleScale", subtitleScale)
                .putFloat(playerPreferencesKey + "_subtitle_scale", subtitleScale).apply();
    }

    private LinearLayout settingsChoiceRow() {
        LinearLayout row = new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL); return row;
    }

    /**
     * A selected button keeps its accent pill when focused; unselected buttons take the accent
     * pill only while focused, and all buttons grow 2.5% on focus.
     */
    private TextView compactButton(String text, boolean active) {
        TextView button = settingsText(text, 12, Color.WHITE, active); button.setGravity(Gravity.CENTER); button.setSingleLine(true);
        button.setEllipsize(TextUtils.TruncateAt.END); button.setBackground(settingsPill(active)); button.setClickable(true);
        button.setFocusable(true); button.setMinHeight(dp(44)); button.setPadding(dp(12), dp(6), dp(12), dp(6)); button.setSelected(active);
        button.setOnFocusChangeListener((view, focused) -> { if (!button.isSelected()) button.setBackground(settingsPill(focused));
            button.setScaleX(focused ? 1.025f : 1f); button.setScaleY(focused ? 1.025f : 1f); });
        return button;
    }

    /**
     * Restyles an existing button as chosen or not, and sets setSelected so the focus listener
     * leaves a chosen button's pill alone.
     */
    private void setCompactButtonSelected(TextView button, boolean selected) {
        button.setTypeface(Typeface.DEFAULT, selected ? Typeface.BOLD : Typeface.NORMAL);
        button.setTextColor(selected ? Color.WHITE : 0xffbcc2ca); button.setBackground(settingsPill(selected)); button.setSelected(selected);
    }

    private LinearLayout.LayoutParams centeredRowParams(int height) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, height); params.setMargins(dp(4), 0, dp(4), 0); return params;
    }

    /**
     * The text size in sp is multiplied by playerUiScale, so 15 sp becomes 9 sp on TV.
     */
    private TextView settingsText(String text, int sizeSp, int color, boolean bold) {
        TextView view = new TextView(this); view.setText(text); view.setTextSize(sizeSp * playerUiScale); view.setTextColor(color);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD); return view;
    }

    private GradientDrawable settingsPill(boolean selected) {
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(selected ? 0x66e50914 : 0xaa1a1d22);
        pill.setCornerRadius(dp(10)); pill.setStroke(dp(1), selected ? PLAYER_ACCENT : 0x557a818a); return pill;
    }

    /**
     * TV UI mode, or a smallest screen width of 600dp or more, selects the smaller large-screen
     * scale.
     */
    private boolean isLargeScreenPlayerUi() { Configuration configuration = getResources().getConfiguration(); return (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION || configuration.smallestScreenWidthDp >= 600; }

    /**
     * Converts dp to pixels with the UI scale and rounds half up; dp(10) at density 3 and scale 1
     * gives 30 px.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density * playerUiScale + .5f); }

    /**
     * Gives the view new full-width layout params with a scaled top margin and returns the same
     * view for chaining.
     */
    private TextView topMargin(TextView view, int top) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(top); view.setLayoutParams(params); return view; }

    /**
     * Clears the stopped flag and restarts the refresh loop (removing first avoids a second
     * chain). A countdown cancelled by onStop resumes if ticks were left; playback itself is not
     * resumed here.
     */
    @Override protected void onStart() {
        super.onStart();
        stopped = false;
        heartbeatHandler.removeCallbacks(progressRefresh); heartbeatHandler.post(progressRefresh);
        if (nextEpisodeCountdown > 0) heartbeatHandler.post(nextEpisodeCountdownTask);
    }

    /**
     * Pauses, saves the position, reports not playing and ends the M3U session. The heartbeat and
     * progress-save timers keep running until onDestroy.
     */
    @Override protected void onStop() {
        super.onStop();
        stopped = true;
        heartbeatHandler.removeCallbacks(progressRefresh);
        heartbeatHandler.removeCallbacks(nextEpisodeCountdownTask);
        if (player != null) player.pause();
        saveContinueProgress(); sendPlaybackState(false);
        endM3uPlaybackSession();
    }

    /**
     * Timers are removed before release so no callback touches a null player. Progress is saved
     * while the player still exists, and the executor shuts down last, so queued posts still run.
     */
    @Override protected void onDestroy() {
        heartbeatHandler.removeCallbacksAndMessages(null); saveContinueProgress();
        if (playbackSettingsDialog != null) playbackSettingsDialog.dismiss();
        sendPlaybackState(false); endM3uPlaybackSession(); releasePlayer(); network.shutdown(); super.onDestroy();
    }

    /**
     * Keeps at most 20 entries, newest first, under continuePreferenceKey. The current item is put
     * first unless it is within its last 30 s, and older entries for the same id are dropped. With
     * a duration of 3,000,000 and a position of 2,980,000 (past 2,970,000), the item leaves the
     * list.
     */
    private void saveContinueProgress() {
        if (player == null || mediaJson == null || continuePreferenceKey == null || continuePreferenceKey.isEmpty() || mediaId == 0) return;
        long position = player.getCurrentPosition();
        if (position <= 0) return;
        long duration = player.getDuration(); if (duration < 0) duration = 0;
        try {
            SharedPreferences preferences = getSharedPreferences("videoclub", MODE_PRIVATE);
            JSONArray previous = new JSONArray(preferences.getString(continuePreferenceKey, "[]"));
            JSONArray updated = new JSONArray();
            if (duration <= 0 || position < duration - 30_000) {
                updated.put(new JSONObject()
                        .put("item", new JSONObject(mediaJson)).put("series", isSeries)
                        .put("position", position).put("duration", duration));
            }
            // The cap counts the new entry, so at most 19 older entries are kept after it.
            for (int index = 0; index < previous.length() && updated.length() < 20; index++) {
                JSONObject existing = previous.optJSONObject(index);
                JSONObject item = existing == null ? null : existing.optJSONObject("item");
                if (item != null && item.optInt("_progressId", item.optInt("id", 0)) != mediaId) updated.put(existing);
            }
            preferences.edit().putString(continuePreferenceKey, updated.toString()).apply();
        } catch (Exception error) {
            Toast.makeText(this, "No se pudo guardar el punto de reproducción en este dispositivo.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * PUTs presence with 5 s timeouts on the network executor. mediaId is sent only while playing
     * and is JSON null when paused; nothing is sent without a presence id.
     */
    private void sendPlaybackState(boolean playing) {
        if (server == null || token == null || presenceId == null || presenceId.isEmpty() || mediaId == 0) return;
        final String endpoint = server + "/api/presence/" + presenceId;
        final String token = this.token;
        final int currentMediaId = mediaId;
        network.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(endpoint).openConnection();
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000); connection.setReadTimeout(5000);
                connection.setRequestMethod("PUT"); connection.setRequestProperty("Authorization", "Bearer " + token);
                connection.setRequestProperty("X-App-Client", "android");
                connection.setRequestProperty("X-App-Install", deviceId);
                connection.setRequestProperty("User-Agent", "Milenariotv/1.5.63 Android");
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setDoOutput(true);
                JSONObject body = new JSONObject();
                if (currentMediaId > 0) body.put("isPlaying", playing).put("mediaId", playing
                        ? currentMediaId : JSONObject.NULL);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
                connection.getResponseCode();
            } catch (Exception ignored) {
            } finally { if (connection != null) connection.disconnect(); }
        });
    }

    private void releasePlayer() { if (player != null) { player.release(); player = null; } }
}
