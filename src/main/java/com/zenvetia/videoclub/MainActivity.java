/*
 * Builds the start screen in code and turns a press of play into a PlayerActivity launch.
 * startPlayback validates the fields on the main thread, makes sure an install id is stored in the
 * "videoclub" preferences, then fetches /api/media/{id} on a worker thread with PlayerActivity's
 * connection setup and response reader. The entry's fields, the account values and a resume
 * position from the shared continue list go into the player intent, which is started back on the
 * UI thread.
 */
package com.zenvetia.videoclub;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The start screen: the account's server and token, and the content to play. */
public class MainActivity extends Activity {
    private static final int ACCENT = 0xffe50914;
    private static final int GLASS = 0xcc101216;
    /**
     * One preference key serves both sides: resumePosition reads the list under it here, and the
     * player gets it as continuePreferenceKey.
     */
    private static final String CONTINUE_KEY = "continue_watching";
    /**
     * Unlike install_id, this id is new for each activity instance. It goes with the catalogue
     * fetch and on to the player, so both report under one id.
     */
    private final String presenceId = UUID.randomUUID().toString();
    private EditText serverField, tokenField, contentField;

    /** The login backdrop, blurred from Android 12 (API 31) on. */
    static final class GlassBackdropImage extends ImageView {
        GlassBackdropImage(Context context) {
            super(context);
            setImageResource(R.drawable.login_cinema_background);
            setScaleType(ScaleType.CENTER_CROP);
            // RenderEffect.createBlurEffect exists only from API 31, so older devices show the
            // image unblurred.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                MainActivity$GlassBackdropImage$$ExternalSyntheticApiModelOutline1.m(this,
                        RenderEffect.createBlurEffect(28f, 28f, Shader.TileMode.CLAMP));
            }
        }
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // Added before the panel so the panel draws on top; tests reach the backdrop as the root's
        // first child.
        root.addView(new GlassBackdropImage(this), new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

        LinearLayout panel = new LinearLayout(this);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(24), dp(20), dp(24), dp(20));
        GradientDrawable glass = new GradientDrawable(); glass.setColor(GLASS);
        glass.setCornerRadius(dp(22)); glass.setStroke(dp(1), 0x66ffffff);
        panel.setBackground(glass);
        TextView title = new TextView(this); title.setText("Milenario TV");
        title.setTextSize(24); title.setTextColor(Color.WHITE); title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        panel.addView(title, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        serverField = field(panel, "Servidor", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        tokenField = field(panel, "Token de acceso", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        contentField = field(panel, "Contenido", InputType.TYPE_CLASS_NUMBER);
        TextView play = new TextView(this); play.setText("Reproducir");
        play.setTextSize(16); play.setTextColor(Color.WHITE); play.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        play.setGravity(Gravity.CENTER); play.setFocusable(true); play.setClickable(true);
        GradientDrawable button = new GradientDrawable(); button.setColor(ACCENT); button.setCornerRadius(dp(12));
        play.setBackground(button);
        play.setOnClickListener(view -> startPlayback());
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)); playParams.topMargin = dp(16);
        panel.addView(play, playParams);
        root.addView(panel, new FrameLayout.LayoutParams(dp(360), WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);
    }

    /**
     * Adds one input to the panel with an 8dp top gap and returns it, so onCreate can keep the
     * reference that startPlayback reads.
     */
    private EditText field(LinearLayout panel, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint); field.setInputType(inputType);
        field.setTextColor(Color.WHITE); field.setHintTextColor(0xff9ba8b5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(8);
        panel.addView(field, params);
        return field;
    }

    /**
     * A bad server, an empty token or a content id that is not a positive number only shows a toast.
     * Otherwise the title's catalogue entry is fetched, and the player opens with what it holds.
     */
    private void startPlayback() {
        String server = serverField.getText().toString().trim();
        String token = tokenField.getText().toString().trim();
        int mediaId;
        // Empty, non-numeric and out-of-int-range text all throw here and become 0, so the single
        // mediaId <= 0 check below covers them; "x" and "0" give the same toast.
        try { mediaId = Integer.parseInt(contentField.getText().toString().trim()); }
        catch (NumberFormatException error) { mediaId = 0; }
        // The checks run in a fixed order and only the first failure is shown, so a bad server
        // hides a missing token.
        String problem = !ApiConfig.isAllowedBase(server) ? "El servidor debe ser una URL http(s) sin ruta."
                : token.isEmpty() ? "Escribe el token de acceso."
                : mediaId <= 0 ? "El contenido debe ser un número positivo." : null;
        if (problem != null) { Toast.makeText(this, problem, Toast.LENGTH_SHORT).show(); return; }

        SharedPreferences preferences = getSharedPreferences("videoclub", MODE_PRIVATE);
        String deviceId = preferences.getString("install_id", null);
        // The id is created on the first valid press and reused afterwards. apply writes in the
        // background, which is enough because this run already holds the id in deviceId.
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString("install_id", deviceId).apply();
        }
        final String installId = deviceId;
        final int id = mediaId;
        // The request runs off the main thread, where Android forbids network access; every
        // outcome returns to the UI thread through runOnUiThread.
        new Thread(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(server + "/api/media/" + id).openConnection();
                PlayerActivity.configurePlaybackConnection(connection, token, installId, presenceId);
                int status = connection.getResponseCode();
                // A non-2xx reply is read from the error stream so that its JSON message can reach
                // the toast.
                String response = PlayerActivity.readResponse(status >= 200 && status < 300
                        ? connection.getInputStream() : connection.getErrorStream());
                // Parsed before the status check so an error body's message can be used. A body
                // that is not JSON throws JSONException and ends in the generic toast.
                JSONObject item = new JSONObject(response);
                if (status < 200 || status >= 300)
                    throw new IllegalStateException(item.optString("message", "No se pudo cargar el contenido."));
                // optString yields "" for a missing key, so an entry without seriesTitle keeps its
                // bare title and isSeries false. With one, "Serie de muestra" and "Episodio 1"
                // become "Serie de muestra · Episodio 1".
                String title = item.optString("title"), seriesTitle = item.optString("seriesTitle");
                Intent intent = new Intent(this, PlayerActivity.class)
                        .putExtra("server", server).putExtra("token", token).putExtra("deviceId", installId)
                        .putExtra("presenceId", presenceId).putExtra("mediaId", id)
                        .putExtra("title", seriesTitle.isEmpty() ? title : seriesTitle + " · " + title)
                        .putExtra("mediaJson", response).putExtra("isSeries", !seriesTitle.isEmpty())
                        .putExtra("isLiveChannel", item.optBoolean("isLiveChannel"))
                        .putExtra("continuePreferenceKey", CONTINUE_KEY)
                        .putExtra("resumePosition", resumePosition(preferences, id));
                // Each pair maps a JSON key to the extra name the player reads. Only streamUrl is
                // renamed, to streamPath, and absent keys leave their extra unset.
                String[][] extras = {{"streamUrl", "streamPath"}, {"fileExtension", "fileExtension"},
                        {"subtitleUrl", "subtitleUrl"}, {"subtitleMimeType", "subtitleMimeType"}};
                for (String[] extra : extras) if (item.has(extra[0])) intent.putExtra(extra[1], item.getString(extra[0]));
                if (item.has("nextEpisode")) intent.putExtra("nextEpisode", item.getJSONObject("nextEpisode").toString());
                runOnUiThread(() -> startActivity(intent));
            } catch (Exception error) {
                // Only IllegalStateException, thrown above with the server's message, shows its
                // own text; I/O and JSON failures share the generic one.
                String message = error instanceof IllegalStateException ? error.getMessage() : "No se pudo cargar el contenido.";
                runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
            } finally {
                if (connection != null) connection.disconnect();
            }
        }).start();
    }

    /** The position of this title's entry in the player's continue list, or 0. */
    private long resumePosition(SharedPreferences preferences, int mediaId) {
        try {
            // A missing list reads as "[]" and gives 0. The first entry whose item matches wins:
            // with entries for ids 3 (1000) and 2 (9000), id 2 gives 9000.
            JSONArray entries = new JSONArray(preferences.getString(CONTINUE_KEY, "[]"));
            for (int index = 0; index < entries.length(); index++) {
                JSONObject item = entries.getJSONObject(index).getJSONObject("item");
                // _progressId, when present, is compared instead of id. An entry without an item
                // object throws JSONException, which ends the whole search with 0.
                if (item.optInt("_progressId", item.optInt("id", 0)) == mediaId)
                    return entries.getJSONObject(index).optLong("position", 0);
            }
        } catch (JSONException ignored) {
        }
        return 0;
    }

    /**
     * Rounds to the nearest pixel: at density 1.5, dp(1) is 1.5 + .5 = 2 and dp(22) is 33 + .5,
     * truncated to 33.
     */
    private int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
}
