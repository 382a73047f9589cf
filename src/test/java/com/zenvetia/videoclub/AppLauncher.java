/*
 * Runs the whole app end to end under Robolectric. It resolves the launcher activity from the
 * package manager, fills the start form from system properties, presses play and waits until
 * either a toast or a started activity appears. A started player is driven for the requested
 * seconds, shown its controls with a remote key, captured as a screenshot and closed through its
 * full lifecycle. printToasts and the wait condition share toastsPrinted, and show writes each
 * screen under target/screens along with its visible texts.
 */
package com.zenvetia.videoclub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as its host would, against a running server (see README): run only when asked,
 * with -Dtest=AppLauncher -Dserver=... -Dtoken=... -Dcontent=... [-Dseconds=...].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
public class AppLauncher {
    /**
     * Index of the next toast to print. Each printToasts call resumes there, so every toast is
     * printed once, and a value above 0 tells the wait that a toast appeared.
     */
    private int toastsPrinted;

    @Test public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // Looking the launcher up, rather than naming a class, starts whatever activity the
        // manifest declares as the entry point.
        ResolveInfo launcher = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(app, launcher.activityInfo.name);
        Activity start = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        View form = start.getWindow().getDecorView();
        // Each row is a field hint, the system property that fills it and its default. The empty
        // token and content defaults make the start screen answer with a validation toast.
        String[][] fields = {{"Servidor", "server", "http://127.0.0.1:8080"}, {"Token de acceso", "token", ""},
                {"Contenido", "content", ""}};
        for (String[] field : fields) ((EditText) PlayerTestBase.find(form, field[0])).setText(System.getProperty(field[1], field[2]));
        show(start, "inicio");
        PlayerTestBase.click(form, "Reproducir");
        // The screen asks the server for the title off the main thread: it opens the player or shows a toast.
        PlayerTestBase.waitFor(() -> { printToasts(); return toastsPrinted > 0 || shadowOf(start).peekNextStartedActivity() != null; });
        Intent intent = shadowOf(start).getNextStartedActivity();
        if (intent == null) return; // only a toast, printed above
        ActivityController<? extends Activity> player = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Real time for the network, looper time for the player's clock.
        for (long step = 0; step < 10 * Long.getLong("seconds", 10); step++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            printToasts();
        }
        // A remote's centre key, as a viewer would press it, shows the hidden controls.
        player.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        show(player.get(), "reproductor");
        // Pause, stop and destroy in that order run the player's closing code as a real close
        // would.
        player.pause().stop().destroy();
        Thread.sleep(1000); // lets the last reports reach the server
    }

    private void printToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsPrinted < toasts.size(); toastsPrinted++)
            System.out.println("Aviso: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsPrinted)), "text"));
    }

    private static void show(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; at mdpi a dp is one pixel, so the
        // @Config screen is 960 by 540 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Pantalla " + name + " (" + file + "): " + String.join(" | ", texts));
    }

    /** Visible texts as shown (a password as dots), or the hint of an empty field. */
    private static void collectTexts(View view, List<String> texts) {
        // isShown is false when this view or any ancestor is hidden, so a hidden subtree adds
        // nothing.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The transformation is what the field draws, so a password comes out as dots instead
            // of the token.
            CharSequence shown = text.getTransformationMethod() == null ? text.getText()
                    : text.getTransformationMethod().getTransformation(text.getText(), text);
            if (shown.length() == 0 && text.getHint() != null) shown = text.getHint();
            if (shown.length() > 0) texts.add(shown.toString());
        }
        // The instanceof test in the loop condition makes a plain view run zero iterations.
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++)
            collectTexts(((ViewGroup) view).getChildAt(index), texts);
    }
}
