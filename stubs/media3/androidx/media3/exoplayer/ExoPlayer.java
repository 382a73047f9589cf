// Stand-in for Media3 (androidx.media3): no registry these machines reach serves it. Written from
// PlayerActivity's calls; it loads streams over HTTP and decodes nothing.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A player that really loads its item over HTTP (an HLS playlist is parsed into tracks, any other
 * response is judged by its Content-Type) but decodes nothing: once loaded, its clock runs while
 * it plays. Every listener call happens on the main looper.
 */
public final class ExoPlayer implements Player {
    private static final List<String> PROGRESSIVE_TYPES = Arrays.asList(
            MimeTypes.VIDEO_MP4, MimeTypes.VIDEO_WEBM, MimeTypes.VIDEO_MATROSKA, MimeTypes.VIDEO_MP2T);
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");
    private static final Pattern SEGMENT = Pattern.compile("#EXTINF:([0-9.]+)");

    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService loader = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "ExoPlayer:Loader"); thread.setDaemon(true); return thread;
    });
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final DefaultHttpDataSource.Factory dataSourceFactory;
    public final DefaultLoadControl loadControl;
    private final Runnable endCheck = this::checkEnded;
    private MediaItem mediaItem;
    private int state = STATE_IDLE, generation;
    private boolean playWhenReady, playing, live, released;
    private long duration = C.TIME_UNSET, basePosition, baseRealtime;
    private float speed = 1f, volume = 1f;
    private List<TrackGroup> groups = new ArrayList<>();
    private TrackSelectionParameters parameters = TrackSelectionParameters.DEFAULT;
    private Tracks tracks = Tracks.EMPTY;

    private ExoPlayer(Builder builder) {
        loadControl = builder.loadControl;
        dataSourceFactory = builder.mediaSourceFactory == null ? new DefaultHttpDataSource.Factory()
                : builder.mediaSourceFactory.dataSourceFactory;
    }

    public static final class Builder {
        private DefaultLoadControl loadControl = new DefaultLoadControl.Builder().build();
        private DefaultMediaSourceFactory mediaSourceFactory;

        /**
         * The context is ignored here; Media3 builds its renderers and other components from it.
         */
        public Builder(Context context) {}
        public Builder setLoadControl(DefaultLoadControl loadControl) { this.loadControl = loadControl; return this; }
        public Builder setMediaSourceFactory(DefaultMediaSourceFactory factory) { mediaSourceFactory = factory; return this; }
        public ExoPlayer build() { return new ExoPlayer(this); }
    }

    public void addListener(Listener listener) { listeners.add(listener); }

    public void setMediaItem(MediaItem item) {
        // The bump drops any load still in flight, yet the state stays as it was and nothing loads
        // until prepare; a prepared Media3 player loads the new item by itself.
        generation++;
        mediaItem = item; basePosition = 0; duration = C.TIME_UNSET; live = false;
        groups = new ArrayList<>(); tracks = Tracks.EMPTY;
        updatePlaying();
    }

    public void prepare() {
        // With no item the player stays idle here; Media3 moves an empty playlist to STATE_ENDED.
        if (mediaItem == null || released) return;
        final int load = ++generation; final MediaItem item = mediaItem;
        setState(STATE_BUFFERING);
        loader.execute(() -> {
            try {
                Loaded result = load(item);
                main.post(() -> { if (load == generation && !released) onLoaded(result); });
            } catch (PlaybackException error) {
                main.post(() -> { if (load == generation && !released) onError(error); });
            }
        });
    }

    public void play() { playWhenReady = true; updatePlaying(); }
    public void pause() { playWhenReady = false; updatePlaying(); }
    public boolean isPlaying() { return playing; }
    public int getPlaybackState() { return state; }
    public long getDuration() { return duration; }
    public boolean isCurrentMediaItemLive() { return live; }
    public Tracks getCurrentTracks() { return tracks; }
    public TrackSelectionParameters getTrackSelectionParameters() { return parameters; }
    public PlaybackParameters getPlaybackParameters() { return new PlaybackParameters(speed); }
    /**
     * Only stored here; Media3 clamps the volume to 0..1 and applies it to audio output.
     */
    public void setVolume(float volume) { this.volume = volume; }

    public long getCurrentPosition() {
        if (!playing) return basePosition;
        long position = basePosition + (long) ((SystemClock.elapsedRealtime() - baseRealtime) * speed);
        return duration == C.TIME_UNSET ? position : Math.min(duration, position);
    }

    /**
     * The whole known duration counts as buffered, and a live or unknown item reports its play
     * position; Media3 reports what its loader actually holds.
     */
    public long getBufferedPosition() { return duration == C.TIME_UNSET ? getCurrentPosition() : duration; }

    public void seekTo(long position) {
        position = Math.max(0, position);
        basePosition = duration == C.TIME_UNSET ? position : Math.min(duration, position);
        baseRealtime = SystemClock.elapsedRealtime();
        // A seek from ENDED goes straight to READY here; Media3 passes through STATE_BUFFERING
        // first.
        if (state == STATE_ENDED && basePosition < duration) { setState(STATE_READY); updatePlaying(); }
        scheduleEnd();
    }

    public void setPlaybackSpeed(float speed) {
        basePosition = getCurrentPosition(); baseRealtime = SystemClock.elapsedRealtime();
        this.speed = speed; scheduleEnd();
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        this.parameters = parameters; updateTracks();
    }

    /** The selected video track's size once the item is loaded, else 0 x 0. */
    public VideoSize getVideoSize() {
        for (Tracks.Group group : tracks.getGroups()) {
            for (int index = 0; group.getType() == C.TRACK_TYPE_VIDEO && index < group.length; index++) {
                Format format = group.getTrackFormat(index);
                if (group.isTrackSelected(index) && format.width > 0) return new VideoSize(format.width, format.height);
            }
        }
        return new VideoSize(0, 0);
    }

    public void release() {
        released = true; generation++; playing = false; state = STATE_IDLE;
        main.removeCallbacks(endCheck); listeners.clear(); loader.shutdownNow();
    }

    private void setState(int newState) {
        if (state == newState) return;
        state = newState;
        for (Listener listener : listeners) listener.onPlaybackStateChanged(newState);
    }

    private void updatePlaying() {
        boolean now = playWhenReady && state == STATE_READY;
        if (now == playing) return;
        if (now) baseRealtime = SystemClock.elapsedRealtime(); else basePosition = getCurrentPosition();
        playing = now; scheduleEnd();
        for (Listener listener : listeners) listener.onIsPlayingChanged(now);
    }

    private void scheduleEnd() {
        main.removeCallbacks(endCheck);
        if (playing && !live && duration != C.TIME_UNSET)
            main.postDelayed(endCheck, Math.max(0, (long) ((duration - getCurrentPosition()) / speed)));
    }

    private void checkEnded() {
        if (!playing || getCurrentPosition() < duration) { scheduleEnd(); return; }
        basePosition = duration; setState(STATE_ENDED); updatePlaying();
    }

    private void onLoaded(Loaded result) {
        groups = result.groups; duration = result.duration; live = result.live;
        if (duration != C.TIME_UNSET) basePosition = Math.min(duration, basePosition);
        updateTracks(); setState(STATE_READY); updatePlaying();
    }

    private void onError(PlaybackException error) {
        setState(STATE_IDLE); updatePlaying();
        for (Listener listener : listeners) listener.onPlayerError(error);
    }

    private void updateTracks() {
        int[][] selected = {select(C.TRACK_TYPE_VIDEO), select(C.TRACK_TYPE_AUDIO), select(C.TRACK_TYPE_TEXT)};
        List<Tracks.Group> result = new ArrayList<>();
        for (int index = 0; index < groups.size(); index++) {
            boolean[] flags = new boolean[groups.get(index).length];
            for (int[] choice : selected) if (choice != null && choice[0] == index) flags[choice[1]] = true;
            result.add(new Tracks.Group(groups.get(index), flags));
        }
        tracks = new Tracks(result);
        for (Listener listener : listeners) listener.onTracksChanged(tracks);
    }

    /**
     * A disabled type selects nothing and an override selects its track. Otherwise video takes
     * the highest bitrate, audio the preferred language or the first track, text the preferred
     * language or a track flagged default. Gives {group, track} or null.
     */
    private int[] select(int type) {
        if (parameters.disabledTrackTypes.contains(type)) return null;
        for (int index = 0; index < groups.size(); index++) {
            TrackSelectionOverride override = parameters.overrides.get(groups.get(index));
            if (override != null && groups.get(index).type == type) return new int[]{index, override.trackIndex};
        }
        String preferred = type == C.TRACK_TYPE_AUDIO ? parameters.preferredAudioLanguage : parameters.preferredTextLanguage;
        int[] best = null;
        for (int index = 0; index < groups.size(); index++) {
            TrackGroup group = groups.get(index);
            for (int track = 0; group.type == type && track < group.length; track++) {
                Format format = group.getFormat(track);
                if (type == C.TRACK_TYPE_VIDEO) {
                    // Video goes straight to the highest bitrate; Media3's adaptive selection
                    // starts from its bandwidth estimate and may choose a lower variant.
                    if (best == null || format.bitrate > groups.get(best[0]).getFormat(best[1]).bitrate) best = new int[]{index, track};
                } else if (preferred != null && preferred.equalsIgnoreCase(format.language)) {
                    return new int[]{index, track};
                } else if (best == null && (type == C.TRACK_TYPE_AUDIO || (format.selectionFlags & C.SELECTION_FLAG_DEFAULT) != 0)) {
                    best = new int[]{index, track};
                }
            }
        }
        return best;
    }

    private static final class Loaded {
        final List<TrackGroup> groups = new ArrayList<>();
        long duration = C.TIME_UNSET;
        boolean live;
    }

    /** Runs on the loader thread. */
    private Loaded load(MediaItem item) throws PlaybackException {
        Loaded result = new Loaded();
        HttpURLConnection connection = open(item.uri);
        String contentType = connection.getContentType() == null ? ""
                : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
        if (MimeTypes.APPLICATION_M3U8.equals(item.mimeType) || contentType.contains("mpegurl")) {
            parsePlaylist(item.uri, read(connection), result);
        } else {
            // A real player sniffs the bytes: here the response's Content-Type stands for them.
            connection.disconnect();
            if (!PROGRESSIVE_TYPES.contains(contentType))
                throw new PlaybackException("Unsupported container: " + contentType, null,
                        PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED);
        }
        for (MediaItem.SubtitleConfiguration subtitle : item.subtitleConfigurations) {
            // Subtitles are fetched only to check that they load, and their bodies are discarded;
            // Media3 parses their cues.
            read(open(subtitle.uri.toString()));
            Format format = new Format();
            format.language = subtitle.language; format.sampleMimeType = subtitle.mimeType;
            format.selectionFlags = subtitle.selectionFlags;
            result.groups.add(new TrackGroup(C.TRACK_TYPE_TEXT, format));
        }
        return result;
    }

    private HttpURLConnection open(String url) throws PlaybackException {
        try {
            HttpURLConnection connection = dataSourceFactory.open(url);
            int status = connection.getResponseCode();
            if (status >= 200 && status < 300) return connection;
            connection.disconnect();
            throw new PlaybackException("Response code: " + status, null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        } catch (IOException error) {
            // Every IOException becomes NETWORK_CONNECTION_FAILED here; Media3 gives some failures
            // other codes, such as ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT for a timeout.
            throw new PlaybackException(error.toString(), error, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        }
    }

    private String read(HttpURLConnection connection) throws PlaybackException {
        try (InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1;) output.write(buffer, 0, count);
            return output.toString(StandardCharsets.UTF_8.name());
        } catch (IOException error) {
            throw new PlaybackException(error.toString(), error, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED);
        } finally {
            connection.disconnect();
        }
    }

    /**
     * A master playlist gives a video group of its variants and a group per audio or subtitle
     * rendition; duration and liveness come from its first variant's media playlist.
     */
    private void parsePlaylist(String url, String playlist, Loaded result) throws PlaybackException {
        String[] lines = playlist.split("\\r?\\n");
        List<Format> variants = new ArrayList<>();
        String firstVariant = null;
        for (int index = 0; index < lines.length; index++) {
            Map<String, String> attributes = attributes(lines[index]);
            Format format = new Format();
            if (lines[index].startsWith("#EXT-X-STREAM-INF:")) {
                String[] resolution = attributes.getOrDefault("RESOLUTION", "").split("x");
                if (resolution.length == 2) { format.width = number(resolution[0]); format.height = number(resolution[1]); }
                format.bitrate = number(attributes.get("BANDWIDTH"));
                format.codecs = attributes.get("CODECS");
                if (attributes.containsKey("FRAME-RATE")) format.frameRate = Float.parseFloat(attributes.get("FRAME-RATE"));
                variants.add(format);
                if (firstVariant == null && index + 1 < lines.length) firstVariant = lines[index + 1].trim();
            } else if (lines[index].startsWith("#EXT-X-MEDIA:")) {
                format.language = attributes.get("LANGUAGE"); format.label = attributes.get("NAME");
                format.channelCount = number(attributes.get("CHANNELS"));
                if ("YES".equals(attributes.get("DEFAULT"))) format.selectionFlags = C.SELECTION_FLAG_DEFAULT;
                String type = attributes.get("TYPE");
                if ("AUDIO".equals(type)) result.groups.add(new TrackGroup(C.TRACK_TYPE_AUDIO, format));
                if ("SUBTITLES".equals(type)) result.groups.add(new TrackGroup(C.TRACK_TYPE_TEXT, format));
            }
        }
        if (!variants.isEmpty()) result.groups.add(0, new TrackGroup(C.TRACK_TYPE_VIDEO, variants.toArray(new Format[0])));
        if (firstVariant != null) playlist = read(open(URI.create(url).resolve(firstVariant).toString()));
        double seconds = 0;
        for (Matcher segment = SEGMENT.matcher(playlist); segment.find();) seconds += Double.parseDouble(segment.group(1));
        result.duration = Math.round(seconds * 1000);
        result.live = !playlist.contains("#EXT-X-ENDLIST");
    }

    private static Map<String, String> attributes(String line) {
        Map<String, String> attributes = new HashMap<>();
        for (Matcher matcher = ATTRIBUTE.matcher(line.substring(line.indexOf(':') + 1)); matcher.find();)
            attributes.put(matcher.group(1), matcher.group(2).replace("\"", ""));
        return attributes;
    }

    private static int number(String value) {
        try { return value == null ? -1 : Integer.parseInt(value.trim()); }
        catch (NumberFormatException error) { return -1; }
    }
}
