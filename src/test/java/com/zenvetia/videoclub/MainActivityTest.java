/*
 * Exercises the start screen against the test server. start fills the three fields by their hints
 * and presses play. Each test then checks the request the server recorded, the intent handed to
 * the player or the toast shown instead.
 */
package com.zenvetia.videoclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import server.MediaServer;

/** The start screen, against the server stand-in with its sample catalogue. */
public class MainActivityTest extends PlayerTestBase {
    private MainActivity start(String server, String token, String content) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View root = activity.getWindow().getDecorView();
        ((EditText) find(root, "Servidor")).setText(server);
        ((EditText) find(root, "Token de acceso")).setText(token);
        ((EditText) find(root, "Contenido")).setText(content);
        click(root, "Reproducir");
        return activity;
    }

    @Test public void playFetchesTheTitleAndStartsThePlayerWithWhatItHolds() throws Exception {
        // Two continue entries, for ids 3 and 2; only id 2's 9000 ms must reach the player as
        // resumePosition. commit writes synchronously, before the click reads the list.
        preferences().edit().putString("continue_watching", "[{\"item\":{\"id\":3},\"position\":1000},"
                + "{\"item\":{\"id\":2},\"position\":9000}]").commit();
        // The spaces around the server prove the trim: the intent's server must equal base
        // exactly.
        MainActivity activity = start(" " + base + " ", "tok", "2");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The root FrameLayout is the content view's only child, and the backdrop was added to it
        // before the panel.
        View backdrop = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.login_cinema_background,
                shadowOf(((MainActivity.GlassBackdropImage) backdrop).getDrawable()).getCreatedFromResId());
        // The fetch runs on a worker thread, so the intent appears only after a wait.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        MediaServer.Request fetch = request("GET /api/media/2");
        assertEquals("Bearer tok", fetch.headers().getFirst("Authorization"));
        // The catalogue fetch carries the same presence id the player receives.
        assertEquals(intent.getStringExtra("presenceId"), fetch.headers().getFirst("X-Client-Session"));
        assertEquals(base, intent.getStringExtra("server"));
        assertEquals("tok", intent.getStringExtra("token"));
        assertEquals(preferences().getString("install_id", null), intent.getStringExtra("deviceId"));
        assertEquals(2, intent.getIntExtra("mediaId", 0));
        // The sample episode's seriesTitle and title, joined with " · ".
        assertEquals("Serie de muestra · Episodio 1", intent.getStringExtra("title"));
        assertEquals(".m3u8", intent.getStringExtra("fileExtension"));
        assertEquals(true, intent.getBooleanExtra("isSeries", false));
        assertEquals(4, new JSONObject(intent.getStringExtra("nextEpisode")).getInt("id"));
        assertEquals(2, new JSONObject(intent.getStringExtra("mediaJson")).getInt("id"));
        assertEquals("continue_watching", intent.getStringExtra("continuePreferenceKey"));
        assertEquals(9000, intent.getLongExtra("resumePosition", 0));
    }

    @Test public void unknownTitleOnlyShowsTheServersMessage() throws Exception {
        MainActivity activity = start(base, "tok", "99");
        // Id 99 is unknown to the server, so its error message, not the generic one, must become
        // the toast.
        waitFor(() -> "Contenido no encontrado.".equals(toast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test public void badInputOnlyShowsAToast() {
        // Each row holds a server, a token, a content value and the expected toast prefix; "x"
        // fails to parse and is treated like 0.
        String[][] cases = {{"http://h/x", "tok", "1", "El servidor"}, {"http://h", " ", "1", "Escribe el token"},
                {"http://h", "tok", "0", "El contenido"}, {"http://h", "tok", "x", "El contenido"}};
        for (String[] input : cases) {
            MainActivity activity = start(input[0], input[1], input[2]);
            assertNull(shadowOf(activity).getNextStartedActivity());
            // Validation is synchronous, so the toast is already there without a wait.
            assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith(input[3]));
        }
    }
}
