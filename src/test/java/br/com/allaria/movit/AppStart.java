package br.com.allaria.movit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import backend.BackendStub;
import br.com.allaria.movit.activity.MainActivity;

/**
 * The README's start command (not a test: surefire runs only *Test classes). Under Robolectric,
 * the app's host here, it starts the app as Android does — MovitApplication, then the launcher
 * activity MainActivity — against the backend stand-in, follows each screen the app opens, types
 * the key and login given as start.key, start.user and start.pass, and writes a PNG of each
 * screen under target/screens.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    private static final File SCREENS = new File("target/screens");
    private int shots;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws IOException {
        BackendStub.start();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "br.com.allaria.movit.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "br.com.allaria.movit.com.squareup.picasso");
        SCREENS.mkdirs();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("br.com.allaria.movit", MainActivity.class.getName());
        Activity activity = show(launcher);
        String[][] inputs = {{"et_key", System.getProperty("start.key", "")},
                {"et_user", System.getProperty("start.user", "")}, {"et_pass", System.getProperty("start.pass", "")}};
        // Each screen the app opens is shown in turn; the given key and login are typed where asked.
        for (int step = 0; activity != null && step < 8; step++) {
            boolean typed = false;
            for (String[] input : inputs) {
                EditText field = activity.findViewById(id(activity, input[0]));
                if (field != null && !input[1].isEmpty()) {
                    field.setText(input[1]);
                    typed = true;
                }
            }
            // A screen that was given its input is sent on; the welcome screen is passed.
            for (String name : typed ? new String[]{"btn_key", "btn_login"} : new String[]{"welcome_button"}) {
                View button = activity.findViewById(id(activity, name));
                if (button != null) button.performClick();
            }
            Intent started = waitForStart(activity);
            if (started == null) break;
            activity = show(started);
        }
        System.out.println("Screens written to " + SCREENS.getAbsolutePath());
        FirebaseApp.clearInstancesForTest();
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private Activity show(Intent intent) throws IOException {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(3000);
        shoot(activity.getWindow().getDecorView(), type.getSimpleName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) shoot(dialog.getWindow().getDecorView(), type.getSimpleName() + "-dialog");
        return activity;
    }

    /** The next screen of this app the activity opens (system screens it asks for are passed by). */
    private static Intent waitForStart(Activity activity) {
        for (int i = 0; i < 200; i++) {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null) return started;
            if (started == null) idle(50);
        }
        return null;
    }

    private static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }

    private void shoot(View root, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shots, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + file);
    }
}
