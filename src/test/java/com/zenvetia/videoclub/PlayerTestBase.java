/*
 * Sets up Robolectric tests of PlayerActivity against a local MediaServer: before each test the
 * sample media is copied into a temporary folder beside a written channels.m3u, and a server on
 * that folder starts with token "tok". Tests build an Intent with player() and start it with
 * launch or play. They then drive the paused main looper through waitFor, idle and click while
 * checking the activity's ExoPlayer, toasts, dialogs and recorded requests. restart replaces both
 * the server and base, so intents must be built after it.
 */
package com.zenvetia.videoclub;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.ExoPlayer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.MediaServer;

/** Plays against the server stand-in on this machine, serving a copy of its sample media. */
@RunWith(RobolectricTestRunner.class)
public abstract class PlayerTestBase {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    MediaServer server;
    String base;
    ActivityController<PlayerActivity> controller;

    /** Channels: 1 live HLS, 2 an AVI, 3 an invalid URL, 4 a missing file. */
    @Before public void startServer() throws IOException {
        try (Stream<Path> files = Files.list(Paths.get("stubs/server/media"))) {
            // Stream is not Iterable, hence the method-reference cast; a plain loop also lets
            // Files.copy throw its IOException, which a forEach lambda could not.
            for (Path file : (Iterable<Path>) files::iterator) Files.copy(file, folder.getRoot().toPath().resolve(file.getFileName()));
        }
        Files.writeString(folder.getRoot().toPath().resolve("channels.m3u"),
                "/provider/directo.m3u8\n/provider/3.avi\nftp://proveedor.invalid/canal\n/provider/falta.m3u8\n");
        // On this first call server is still null, so restart has nothing to stop.
        restart(false);
    }

    @After public void stopServer() { server.stop(); }

    void restart(boolean direct) throws IOException {
        if (server != null) server.stop();
        server = new MediaServer(0, "tok", folder.getRoot().toPath(), direct);
        base = "http://127.0.0.1:" + server.port();
    }

    /**
     * Reads base at call time; mediaId 2, for example, gives the title "Título 2" and mediaJson
     * {"id":2}, and the token matches the one given to MediaServer.
     */
    Intent player(int mediaId) {
        return new Intent(RuntimeEnvironment.getApplication(), PlayerActivity.class).putExtra("server", base)
                .putExtra("token", "tok").putExtra("deviceId", "dev").putExtra("presenceId", "pres")
                .putExtra("mediaId", mediaId).putExtra("title", "Título " + mediaId)
                .putExtra("mediaJson", "{\"id\":" + mediaId + "}").putExtra("continuePreferenceKey", "continue");
    }

    PlayerActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(PlayerActivity.class, intent).setup();
        return controller.get();
    }

    PlayerActivity play(Intent intent) throws InterruptedException {
        launch(intent);
        // The player turns isPlaying on only after its load result is posted to the main looper,
        // which waitFor idles.
        waitFor(() -> player().isPlaying());
        return controller.get();
    }

    /**
     * Reads PlayerActivity's private field named player; renaming that field breaks every helper
     * that calls this.
     */
    ExoPlayer player() { return ReflectionHelpers.getField(controller.get(), "player"); }

    Tracks.Group group(int type) {
        for (Tracks.Group group : player().getCurrentTracks().getGroups()) if (group.getType() == type) return group;
        return null;
    }

    static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("videoclub", Context.MODE_PRIVATE);
    }

    /** Runs the main looper, in real time, until the condition holds (10 s at most). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline uses the wall clock because the player's loader thread and the server run
        // in real time while the looper stays paused.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before this assertion, so it gets a last chance after the
            // deadline passes; the 5 ms sleep lets other threads progress between polls.
            assertTrue("tiempo agotado", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
        }
    }

    /** Advances the player's clock. */
    static void idle(long milliseconds) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds)); }

    /**
     * String.valueOf turns the null text of a missing toast into "null", so callers compare
     * strings without a null check.
     */
    static String toast() { return String.valueOf(ShadowToast.getTextOfLatestToast()); }

    /** The requests whose "METHOD target body" contains the text. */
    List<MediaServer.Request> requests(String text) {
        List<MediaServer.Request> found = new ArrayList<>();
        // Copies matches while holding the list's monitor, so the caller gets its own list it can
        // read without the lock.
        synchronized (server.requests) {
            for (MediaServer.Request request : server.requests)
                if ((request.method() + " " + request.target() + " " + request.body()).contains(text)) found.add(request);
        }
        return found;
    }

    /** Waits for the first such request. */
    MediaServer.Request request(String text) throws InterruptedException {
        waitFor(() -> !requests(text).isEmpty());
        // Scans again after the wait and returns index 0, the earliest match in the list's order.
        return requests(text).get(0);
    }

    View screen() { return controller.get().getWindow().getDecorView(); }

    /**
     * Throws NullPointerException when no dialog was ever shown; the latest one is returned even
     * after it is dismissed.
     */
    static View dialog() { return ShadowDialog.getLatestDialog().getWindow().getDecorView(); }

    /** The first view whose text, hint or content description starts with the given text. */
    static View find(View view, String text) {
        // The view itself is checked before its children, and the children in index order, so the
        // first prefix match wins; "Ajustes" would match "Ajustes de reproducción".
        if (view instanceof TextView && (((TextView) view).getText().toString().startsWith(text)
                || String.valueOf(((TextView) view).getHint()).startsWith(text))
                || view.getContentDescription() != null && view.getContentDescription().toString().startsWith(text)) return view;
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            View found = find(((ViewGroup) view).getChildAt(index), text);
            if (found != null) return found;
        }
        return null;
    }

    static View click(View root, String text) {
        View view = find(root, text);
        assertNotNull(text, view);
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    /** Opens a category of the (single-pane) settings panel. */
    void category(String title) {
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) click(screen(), "Ajustes de reproducción");
        else if (find(dialog(), "‹   TODOS LOS AJUSTES") != null) click(dialog(), "‹   TODOS LOS AJUSTES");
        click(dialog(), title);
    }
}
