package com.zenvetia.videoclub;

import static com.zenvetia.videoclub.PlayerTestBase.click;
import static com.zenvetia.videoclub.PlayerTestBase.find;
import static com.zenvetia.videoclub.PlayerTestBase.preferences;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity start(String server, String token, String content, String path) {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View root = activity.getWindow().getDecorView();
        ((EditText) find(root, "Servidor")).setText(server);
        ((EditText) find(root, "Token de acceso")).setText(token);
        ((EditText) find(root, "Contenido")).setText(content);
        ((EditText) find(root, "Ruta")).setText(path);
        click(root, "Reproducir");
        return activity;
    }

    @Test public void playStartsThePlayerWithTheAccountAndTheResumePosition() throws Exception {
        preferences().edit().putString("continue_watching", "[{\"item\":{\"id\":3},\"position\":1000},"
                + "{\"item\":{\"id\":4},\"position\":9000}]").commit();
        MainActivity activity = start(" http://127.0.0.1:8080 ", "tok", "4", "/api/m3u/3/stream");
        ViewGroup content = activity.findViewById(android.R.id.content);
        View backdrop = ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(R.drawable.login_cinema_background,
                shadowOf(((MainActivity.GlassBackdropImage) backdrop).getDrawable()).getCreatedFromResId());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://127.0.0.1:8080", intent.getStringExtra("server"));
        assertEquals("tok", intent.getStringExtra("token"));
        assertEquals(preferences().getString("install_id", null), intent.getStringExtra("deviceId"));
        assertEquals(36, intent.getStringExtra("presenceId").length());
        assertEquals(4, intent.getIntExtra("mediaId", 0));
        assertEquals("/api/m3u/3/stream", intent.getStringExtra("streamPath"));
        assertEquals("Contenido 4", intent.getStringExtra("title"));
        assertEquals(4, new JSONObject(intent.getStringExtra("mediaJson")).getInt("id"));
        assertEquals("continue_watching", intent.getStringExtra("continuePreferenceKey"));
        assertEquals(9000, intent.getLongExtra("resumePosition", 0));
        // The install id is made once.
        assertEquals(intent.getStringExtra("deviceId"), shadowOf(start("http://h", "tok", "5", ""))
                .getNextStartedActivity().getStringExtra("deviceId"));
    }

    @Test public void badInputOnlyShowsAToast() {
        String[][] cases = {{"http://h/x", "tok", "1", "El servidor"}, {"http://h", " ", "1", "Escribe el token"},
                {"http://h", "tok", "0", "El contenido"}, {"http://h", "tok", "x", "El contenido"}};
        for (String[] input : cases) {
            MainActivity activity = start(input[0], input[1], input[2], "");
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(true, ShadowToast.getTextOfLatestToast().startsWith(input[3]));
        }
    }
}
