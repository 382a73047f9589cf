/*
 * Drives PlayerActivity under Robolectric against the test server and its sample catalogue,
 * reached through PlayerTestBase. Each test builds a player intent, launches or plays it, then
 * checks the HTTP requests the server recorded, the player's state, the toasts and the stored
 * preferences. Time moves with idle(...), so the five-second progress save, the 15-second
 * heartbeat and presence repeat, and the end of the two-minute title 2 are reached without real
 * waiting. Private activity fields the tests need, such as playerView, bufferingIndicator and
 * controlsOverlay, are read by reflection.
 */
package com.zenvetia.videoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MimeTypes;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.sun.net.httpserver.Headers;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.util.ReflectionHelpers;

public class PlayerActivityTest extends PlayerTestBase {
    /**
     * A server-relayed channel path. Tests that use it get a playback reservation unless the
     * intent marks a live channel.
     */
    private static final String CHANNEL = "/api/m3u/1/stream";

    /**
     * playerView is a private field of the activity, so it is read by reflection.
     */
    private PlayerView playerView() { return ReflectionHelpers.getField(controller.get(), "playerView"); }

    /**
     * Each launch breaks one requirement: a server with a path, a null token, an empty device id
     * or no mediaId. Each must finish the activity at once.
     */
    @Test public void guardClosesThePlayer() {
        assertTrue(launch(player(1).putExtra("server", "http://h/x")).isFinishing());
        assertTrue(launch(player(1).putExtra("token", (String) null)).isFinishing());
        assertTrue(launch(player(1).putExtra("deviceId", "")).isFinishing());
        Intent intent = player(1);
        intent.removeExtra("mediaId");
        assertTrue(launch(intent).isFinishing());
    }

    @Test public void libraryTitleStreamsWithTheAccountHeadersAndResumes() throws Exception {
        // A 4000 ms resume position must be honoured within 100 ms. The stream request must carry
        // the bearer token, the install id "dev" and the presence id "pres".
        play(player(1).putExtra("fileExtension", ".mp4").putExtra("resumePosition", 4000L));
        Headers headers = request("GET /api/media/1/stream").headers();
        assertEquals("Bearer tok", headers.getFirst("Authorization"));
        assertEquals("android", headers.getFirst("X-App-Client"));
        assertEquals("dev", headers.getFirst("X-App-Install"));
        assertEquals("pres", headers.getFirst("X-Client-Session"));
        assertEquals("Milenariotv/1.5.63 Android", headers.getFirst("User-Agent"));
        assertEquals(4000, player().getCurrentPosition(), 100);
        assertTrue(find(screen(), "Título 1") != null && find(screen(), "PELÍCULA · REPRODUCCIÓN") != null);
        assertEquals(View.GONE, find(screen(), "Elegir audio").getVisibility());
    }

    @Test public void aviIsAskedTranscodedFromTheStart() throws Exception {
        // An .avi extension makes the player ask for the transcoded stream first: the single
        // stream request seen is the transcode=1 one.
        play(player(3).putExtra("fileExtension", ".avi"));
        assertEquals("Convirtiendo AVI a un formato compatible…", toast());
        assertEquals(1, requests("GET /api/media/3/stream").size());
        assertEquals(200, request("GET /api/media/3/stream?transcode=1").status());
    }

    @Test public void containerFailureIsRetriedOnceTranscodedFromTheResumePosition() throws Exception {
        // Title 3's container cannot be parsed as served. The player retries once with
        // transcode=1, two stream requests in all, and resumes near 7000 ms.
        play(player(3).putExtra("resumePosition", 7000L));
        assertEquals(2, requests("GET /api/media/3/stream").size());
        assertEquals(200, request("GET /api/media/3/stream?transcode=1").status());
        assertEquals(7000, player().getCurrentPosition(), 100);
        // A failure that arrives after onStop is retried, but not played in the background.
        controller = Robolectric.buildActivity(PlayerActivity.class, player(3)).create().start();
        controller.stop();
        waitFor(() -> requests("GET /api/media/3/stream?transcode=1").size() == 2);
        idle(500);
        assertFalse(player().isPlaying());
        // The provider ignores transcode=1: the second container failure is reported.
        launch(player(4).putExtra("streamPath", "/provider/3.avi"));
        waitFor(() -> toast().equals("No se pudo reproducir: ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED"));
        assertEquals(2, requests("GET /provider/3.avi").size());
    }

    @Test public void relayedChannelFailureIsRetriedTranscoded() throws Exception {
        // A failure on a relayed channel is also retried with transcode=1, with a toast, and is
        // not reported as a session error.
        play(player(5).putExtra("streamPath", "/api/m3u/2/stream"));
        request("GET /api/m3u/2/stream?transcode=1");
        assertEquals("Formato no compatible; intentando convertir el vídeo…", toast());
        assertTrue(requests("/error").isEmpty());
    }

    @Test public void channelReservesASessionAndPlaysTheServerPathOrTheDirectUrl() throws Exception {
        // A channel first reserves a playback session with a POST whose body holds an
        // idempotencyKey, then plays the relayed path with the account headers.
        play(player(5).putExtra("streamPath", CHANNEL));
        assertTrue(request("POST /api/m3u/1/playback").body().contains("idempotencyKey"));
        assertEquals("Bearer tok", request("GET " + CHANNEL).headers().getFirst("Authorization"));
        // After restart(true) the same channel resolves to a provider URL. That URL is fetched
        // with the app's user agent but none of the account headers.
        restart(true);
        play(player(5).putExtra("streamPath", CHANNEL));
        Headers provider = request("GET /provider/directo.m3u8").headers();
        assertFalse(provider.containsKey("Authorization") || provider.containsKey("X-App-Install") || provider.containsKey("X-Client-Session"));
        assertTrue(provider.getFirst("User-Agent").startsWith("Milenariotv/"));
    }

    @Test public void reservationRefusals() throws Exception {
        // A zero-padded id is refused before any request is made, so no POST is recorded.
        launch(player(5).putExtra("streamPath", "/api/m3u/042/stream"));
        waitFor(() -> toast().equals("La ruta M3U no es válida."));
        assertTrue(requests("POST").isEmpty());
        // An unknown channel shows the server's message. After restart(true), channel 3's reply
        // with an unusable path is refused and the reserved session is ended.
        launch(player(5).putExtra("streamPath", "/api/m3u/9/stream"));
        waitFor(() -> toast().equals("Canal no encontrado."));
        restart(true);
        launch(player(5).putExtra("streamPath", "/api/m3u/3/stream"));
        waitFor(() -> toast().equals("El servidor devolvió una ruta de reproducción no válida."));
        assertEquals(204, request("/end").status());
    }

    @Test public void sessionReportsStartHeartbeatErrorAndEnd() throws Exception {
        play(player(5).putExtra("streamPath", CHANNEL));
        // The session start report includes startupMs. After 15 s of player time a heartbeat
        // follows, and closing the activity sends an end.
        assertTrue(request("POST /api/playback-sessions/").body().contains("startupMs"));
        idle(15_000);
        assertEquals(204, request("/heartbeat").status());
        controller.pause().stop().destroy();
        assertEquals(204, request("/end").status());
        restart(true);
        // Channel 4 fails to load, and the error report carries the player's error code prefixed
        // with exo_.
        launch(player(5).putExtra("streamPath", "/api/m3u/4/stream"));
        assertEquals(204, request("/error {\"errorCode\":\"exo_ERROR_CODE_IO_BAD_HTTP_STATUS\"}").status());
    }

    @Test public void aSessionReservedAfterThePlayerClosedOrStoppedIsEnded() throws Exception {
        // Both replies arrive too late to play. The session is still ended each time, and nothing
        // plays after onStop.
        Intent channel = player(5).putExtra("streamPath", CHANNEL);
        controller = Robolectric.buildActivity(PlayerActivity.class, channel).create();
        controller.destroy(); // the reply comes after onDestroy
        assertEquals(204, request("/end").status());
        controller = Robolectric.buildActivity(PlayerActivity.class, channel).create().start();
        controller.stop(); // the reply comes after onStop
        waitFor(() -> requests("/end").size() == 2);
        assertFalse(player().isPlaying());
    }

    @Test public void liveChannelPlaysItsPathWithoutReservationAndIgnoresSeeks() throws Exception {
        // isLiveChannel=true needs no POST. Seeking in a live item does nothing, so the position
        // stays where it was.
        play(player(5).putExtra("streamPath", CHANNEL).putExtra("isLiveChannel", true));
        assertTrue(player().isCurrentMediaItemLive());
        assertTrue(requests("POST").isEmpty());
        long position = player().getCurrentPosition(); // setup may already have run the clock
        click(screen(), "Avanzar 10 segundos");
        assertEquals(position, player().getCurrentPosition());
    }

    @Test public void presenceFollowsPlayAndPauseAndRepeats() throws Exception {
        play(player(1));
        // A presence update reports title 1 as playing. After the pause, the third PUT says
        // isPlaying false, and 15 s later a fourth repeats the state unprompted.
        request("PUT /api/presence/pres {\"isPlaying\":true,\"mediaId\":1}");
        click(screen(), "Reproducir o pausar");
        waitFor(() -> requests("PUT /api/presence/pres").size() == 3);
        assertTrue(requests("PUT").get(2).body().contains("\"isPlaying\":false"));
        idle(15_000);
        waitFor(() -> requests("PUT /api/presence/pres").size() == 4);
    }

    @Test public void controlsDriveThePlayer() throws Exception {
        // Port 0 lets the system pick a free port.
        try (ServerSocket silent = new ServerSocket(0)) { // accepts, never answers: the load stays pending
            PlayerActivity loading = launch(player(2).putExtra("server", "http://127.0.0.1:" + silent.getLocalPort()));
            assertEquals(View.VISIBLE, ((View) ReflectionHelpers.getField(loading, "bufferingIndicator")).getVisibility());
            assertNotNull(find(screen(), "Cargando vídeo…"));
        }
        // Title 2 lasts two minutes. Pausing, then +10, +10 and −10 s, lands 10 000 ms past the
        // paused position.
        PlayerActivity activity = play(player(2));
        assertNull(find(screen(), "Cargando vídeo…"));
        TextView play = (TextView) click(screen(), "Reproducir o pausar");
        assertFalse(player().isPlaying());
        assertEquals("▶", play.getText().toString());
        long paused = player().getCurrentPosition(); // setup may already have run the clock
        click(screen(), "Avanzar 10 segundos");
        click(screen(), "Avanzar 10 segundos");
        click(screen(), "Retroceder 10 segundos");
        assertEquals(paused + 10_000, player().getCurrentPosition());
        SeekBar timeline = (SeekBar) find(screen(), "Posición del vídeo");
        SeekBar.OnSeekBarChangeListener drag = ((ShadowSeekBar) shadowOf(timeline)).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(timeline);
        // Progress 500 is expected to land at 01:00 of 02:00, the middle of the bar.
        timeline.setProgress(500);
        drag.onStopTrackingTouch(timeline);
        idle(500);
        assertNotNull(find(screen(), "01:00  /  02:00"));
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
        assertTrue(player().isPlaying());
        View overlay = ReflectionHelpers.getField(activity, "controlsOverlay");
        // After 4000 ms of playback from 01:00 the controls have hidden themselves, and the right
        // key skips 10 s: 60 000 + 4000 + 10 000 = 74 000 ms.
        idle(4000);
        assertEquals(View.GONE, overlay.getVisibility());
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertEquals(74_000, player().getCurrentPosition(), 100);
        // A tap on the video brings the hidden controls back.
        playerView().performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        click(screen(), "Alternar pantalla completa");
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, screen().getSystemUiVisibility());
        click(screen(), "Volver");
        assertTrue(activity.isFinishing());
    }

    /**
     * Reads the list the player saves under "continue" in the test preferences, or [] if none.
     */
    private JSONArray continueList() throws Exception { return new JSONArray(preferences().getString("continue", "[]")); }

    @Test public void progressIsSavedEveryFiveSecondsNewestFirstOnceATitleAtMostTwentyFinishedDropped() throws Exception {
        // There are 21 stored entries, ids 10 to 30 with 15 replaced by 2. After 5 s of title 2
        // the old id 2 entry is dropped and the new one put first at about 5000 ms. The 21 entries
        // left are cut to 20, losing id 30.
        JSONArray old = new JSONArray();
        for (int id = 10; id < 31; id++) old.put(new JSONObject().put("item", new JSONObject().put("id", id == 15 ? 2 : id)));
        preferences().edit().putString("continue", old.toString()).commit();
        play(player(2));
        idle(5000);
        JSONArray list = continueList();
        assertEquals(20, list.length());
        assertEquals(2, list.getJSONObject(0).getJSONObject("item").getInt("id"));
        assertEquals(5000, list.getJSONObject(0).getLong("position"), 100);
        assertEquals(10, list.getJSONObject(1).getJSONObject("item").getInt("id"));
        assertFalse(list.toString().contains("{\"id\":15}") || list.toString().indexOf("{\"id\":2}") != list.toString().lastIndexOf("{\"id\":2}"));
        // Another 115 s brings title 2 to its two-minute end. A finished title leaves the list,
        // which shrinks to 19.
        idle(115_000);
        assertEquals(19, continueList().length());
        assertFalse(continueList().toString().contains("{\"id\":2}"));
    }

    /**
     * An episode with a next episode, preferences under the "cuenta" prefix and a subtitle scale,
     * all of which must be carried to the next player.
     */
    private Intent series() {
        return player(2).putExtra("nextEpisode", "{\"id\":7,\"title\":\"Ep 2\",\"seriesTitle\":\"Serie\"}")
                .putExtra("playerPreferencesKey", "cuenta").putExtra("subtitleScale", 0.07f);
    }

    @Test public void autoNextCountsDownAndOpensTheNextEpisodeWithTheSettings() throws Exception {
        // Auto next is stored under the "cuenta" prefix taken from playerPreferencesKey;
        // showSubtitles false must travel on to the next episode.
        preferences().edit().putBoolean("cuenta_auto_next", true).putBoolean("showSubtitles", false).commit();
        PlayerActivity activity = play(series());
        // At 120 s the two-minute title ends and a 10 s countdown starts. Ten seconds later the
        // next episode opens with the same account, a streamPath built from its id and the same
        // settings, and this player finishes.
        idle(120_000);
        assertEquals("Siguiente en 10 s · cancelar", ((TextView) find(screen(), "Reproducir episodio siguiente")).getText().toString());
        idle(10_000);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(7, next.getIntExtra("mediaId", 0));
        assertEquals("tok", next.getStringExtra("token"));
        assertEquals("Serie · Ep 2", next.getStringExtra("title"));
        assertEquals("/api/media/7/stream", next.getStringExtra("streamPath"));
        assertEquals("cuenta", next.getStringExtra("playerPreferencesKey"));
        assertEquals(0.07f, next.getFloatExtra("subtitleScale", 0), 0);
        assertFalse(next.getBooleanExtra("showSubtitles", true));
        assertTrue(activity.isFinishing());
    }

    @Test public void countdownCanBeCancelledAndNextStartedByHand() throws Exception {
        preferences().edit().putBoolean("cuenta_auto_next", true).commit();
        PlayerActivity activity = play(series());
        // At 122 s the countdown is running. A click cancels it, nothing opens in the next 15 s,
        // and a second click starts episode 7 at once.
        idle(122_000);
        TextView next = (TextView) click(screen(), "Reproducir episodio siguiente");
        assertEquals("Siguiente", next.getText().toString());
        idle(15_000);
        assertNull(shadowOf(activity).getNextStartedActivity());
        next.performClick();
        assertEquals(7, shadowOf(activity).getNextStartedActivity().getIntExtra("mediaId", 0));
    }

    /**
     * At 1000 dp wide, the settings show the category list and the chosen category's options side
     * by side.
     */
    @Test @Config(qualifiers = "w1000dp-h700dp") public void wideScreenShowsTwoPanes() throws Exception {
        play(player(2));
        click(screen(), "Ajustes de reproducción");
        assertNotNull(find(dialog(), "Selecciona un ajuste"));
        assertNotNull(find(dialog(), "Calidad de vídeo. 3 variantes disponibles"));
        click(dialog(), "Velocidad. 1.0×");
        assertNotNull(find(dialog(), "Velocidad de reproducción"));
        assertNotNull(find(dialog(), "Audio e idiomas. Español"));
    }

    @Test public void narrowScreenNavigatesBackWithinOnePane() throws Exception {
        play(player(2));
        // On a narrow screen a category replaces the list. Back returns to the list, and a second
        // Back closes the dialog.
        category("Calidad de vídeo");
        assertNull(find(dialog(), "Audio e idiomas"));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertNotNull(find(dialog(), "Audio e idiomas"));
        ShadowDialog.getLatestDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle(300);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test public void qualityIsStoredAndReappliedOnceWhenTracksAppear() throws Exception {
        play(player(2));
        // Title 2 starts at 1080p; choosing 720p applies it and stores "720p" under the default
        // player_preferences prefix. The next start reapplies it, but clearing the override
        // afterwards brings 1080p back, so it is not forced again.
        assertEquals(1080, player().getVideoSize().height);
        category("Calidad de vídeo");
        click(dialog(), "720p");
        assertEquals(720, player().getVideoSize().height);
        assertEquals("720p", preferences().getString("player_preferences_quality", ""));
        play(player(2));
        assertEquals(720, player().getVideoSize().height);
        player().setTrackSelectionParameters(player().getTrackSelectionParameters().buildUpon().clearOverridesOfType(C.TRACK_TYPE_VIDEO).build());
        assertEquals(1080, player().getVideoSize().height);
    }

    @Test public void audioChoiceIsStoredAndPreferredAtTheNextStart() throws Exception {
        play(player(2));
        // The quick audio picker's item 1 stores the language en; the settings dialog stores both
        // name and language. English, clicked last, is preferred at the next start, so the Spanish
        // track at index 0 is not selected.
        click(screen(), "Elegir audio");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("en", preferences().getString("player_preferences_audio_language", ""));
        category("Audio e idiomas");
        click(dialog(), "Español");
        assertEquals("Español", preferences().getString("player_preferences_audio", ""));
        assertEquals("es", preferences().getString("player_preferences_audio_language", ""));
        click(dialog(), "English");
        play(player(2));
        assertEquals("es", group(C.TRACK_TYPE_AUDIO).getTrackFormat(0).language);
        assertFalse(group(C.TRACK_TYPE_AUDIO).isTrackSelected(0));
    }

    @Test public void sideloadedSubtitleCanBeTurnedOffOnAndResized() throws Exception {
        // The sideloaded subtitle is fetched from the server and, though sent as text/plain, is
        // still read as SubRip and selected.
        play(player(2).putExtra("subtitleUrl", "/api/media/2/subtitulos.srt").putExtra("subtitleMimeType", "text/plain"));
        assertEquals(200, request("GET /api/media/2/subtitulos.srt").status());
        assertEquals(MimeTypes.APPLICATION_SUBRIP, group(C.TRACK_TYPE_TEXT).getTrackFormat(0).sampleMimeType);
        assertTrue(group(C.TRACK_TYPE_TEXT).isTrackSelected(0));
        category("Subtítulos");
        // Turning subtitles off is stored as player_preferences_subtitles_enabled false; choosing
        // the track again turns them back on.
        click(dialog(), "Desactivados");
        assertFalse(group(C.TRACK_TYPE_TEXT).isTrackSelected(0));
        assertFalse(preferences().getBoolean("player_preferences_subtitles_enabled", true));
        click(dialog(), "Idioma sin especificar");
        assertTrue(group(C.TRACK_TYPE_TEXT).isTrackSelected(0));
        // A+ is expected to raise the displayed size to 111% and store the new scale under
        // subtitleScale, without the player_preferences prefix.
        click(dialog(), "A+");
        assertNotNull(find(dialog(), "111%"));
        assertEquals(0.0593f, preferences().getFloat("subtitleScale", 0), 1e-6);
    }

    @Test public void speedAndScreenFitAreAppliedStoredAndRestoredClamped() throws Exception {
        // Stored values are restored at start: a speed of 3 comes back clamped to 2, and the zoom
        // fit is unchanged. New choices are applied and stored at once.
        preferences().edit().putFloat("player_preferences_speed", 3f)
                .putInt("player_preferences_resize_mode", AspectRatioFrameLayout.RESIZE_MODE_ZOOM).commit();
        play(player(2));
        assertEquals(2f, player().getPlaybackParameters().speed, 0);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, playerView().getResizeMode());
        category("Velocidad");
        click(dialog(), "1,5×");
        assertEquals(1.5f, player().getPlaybackParameters().speed, 0);
        assertEquals(1.5f, preferences().getFloat("player_preferences_speed", 0), 0);
        category("Pantalla");
        click(dialog(), "Llenar");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, playerView().getResizeMode());
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, preferences().getInt("player_preferences_resize_mode", 0));
    }

    @Test public void behaviourSettingsAreStoredAndResetRestoresTheDefaults() throws Exception {
        PlayerActivity activity = play(player(2).putExtra("nextEpisode", "{\"id\":7}"));
        category("Comportamiento");
        // Turns off auto-hide, sets a 5 s delay, turns on next episode and off keep-awake, then
        // locks touch controls.
        click(dialog(), "Ocultar controles");
        click(dialog(), "5 s");
        click(dialog(), "Siguiente episodio");
        click(dialog(), "Mantener pantalla encendida");
        click(dialog(), "Bloquear controles táctiles");
        assertFalse(preferences().getBoolean("player_preferences_auto_hide", true));
        assertEquals(5000, preferences().getInt("player_preferences_hide_delay", 0));
        assertTrue(preferences().getBoolean("player_preferences_auto_next", false));
        assertFalse(playerView().getKeepScreenOn());
        View overlay = ReflectionHelpers.getField(activity, "controlsOverlay");
        idle(300);
        // While touch controls are locked, a tap leaves the controls hidden; a long press unlocks
        // them and shows them again.
        playerView().performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        playerView().performLongClick();
        assertEquals("Controles desbloqueados.", toast());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Reset asks for confirmation. Once it is accepted, the behaviour keys are removed and
        // keep-screen-on is on again.
        click(dialog(), "Restablecer valores predeterminados");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("Ajustes de reproducción restablecidos.", toast());
        assertFalse(preferences().contains("player_preferences_auto_hide") || preferences().contains("player_preferences_hide_delay")
                || preferences().contains("player_preferences_auto_next") || preferences().contains("player_preferences_keep_awake"));
        assertTrue(playerView().getKeepScreenOn());
    }

    @Test public void infoButtonOpensDiagnosticsAndRefreshes() throws Exception {
        play(player(2));
        click(screen(), "Información técnica");
        // The diagnostics text shows the real 1920 × 1080 resolution. After 3 s and a refresh it
        // shows the new position, 00:03 of 02:00.
        assertTrue(((TextView) find(dialog(), "Contenido  ·  Título 2")).getText().toString().contains("Resolución real  ·  1920 × 1080"));
        idle(3000);
        click(dialog(), "Actualizar información");
        assertTrue(((TextView) find(dialog(), "Contenido  ·  Título 2")).getText().toString().contains("Posición  ·  00:03 / 02:00"));
    }
}
