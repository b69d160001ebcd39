package br.com.allaria.movit;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import backend.BackendStub;
import br.com.allaria.movit.activity.KeyActivity;
import br.com.allaria.movit.activity.LoginActivity;
import br.com.allaria.movit.activity.MainActivity;
import br.com.allaria.movit.activity.WelcomeActivity;
import br.com.allaria.movit.service.HttpService;

/**
 * The host's part of a start under Robolectric: the manifest's content providers (Firebase's and
 * Picasso's, which Robolectric doesn't start by itself), the backend stand-in
 * (reset to its data file), and waiting for the stand-in's replies on the main looper.
 */
@RunWith(HostRunner.class)
public abstract class AppTestBase {

    protected BackendStub backend;

    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    @Before
    public void startHost() throws Exception {
        backend = BackendStub.start();
        backend.reset();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "br.com.allaria.movit.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "br.com.allaria.movit.com.squareup.picasso");
    }

    /** Ends the process: requests still open are dropped, the next test's app starts with none. */
    @After
    public void stopHost() {
        FirebaseApp.clearInstancesForTest();
        controllers.clear();
        Set<Request<?>> inFlight = inFlight();
        synchronized (inFlight) {
            inFlight.forEach(Request::cancel);
            inFlight.clear();
        }
    }

    protected static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The store the app writes under the name in R.string.Tracking. */
    protected static SharedPreferences prefs() {
        return context().getSharedPreferences("Rastreamento", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds (replies arrive from Volley's threads). */
    protected static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether every request the app sent has been answered and its reply handed to the app. */
    protected static boolean repliesDelivered() {
        Set<Request<?>> inFlight = inFlight();
        synchronized (inFlight) {
            return inFlight.isEmpty();
        }
    }

    /** Every reply delivered and no background work (reply parsing, storing) left running. */
    protected static boolean settled() {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        return repliesDelivered() && background.getActiveCount() == 0 && background.getQueue().isEmpty();
    }

    /** The requests of the app's Volley queue (the HttpService singleton's) not yet finished. */
    @SuppressWarnings("unchecked")
    private static Set<Request<?>> inFlight() {
        Object service = field(HttpService.class, "instance", null);
        Object queue = service == null ? null : field(HttpService.class, "queue", service);
        return queue == null ? new HashSet<>()
                : (Set<Request<?>>) field(RequestQueue.class, "mCurrentRequests", queue);
    }

    private static Object field(Class<?> type, String name, Object owner) {
        try {
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the TextView with this id under the parent. */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The list's row at this position, scrolled to and laid out. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        waitUntil(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The next screen of this app the given activity started (system screens passed by), or null. */
    protected static Intent nextStarted(Activity activity) {
        Intent started;
        do {
            started = shadowOf(activity).getNextStartedActivity();
        } while (started != null && started.getComponent() == null);
        return started;
    }

    /** The login screen as KeyActivity opens it once the given key is entered there. */
    protected static LoginActivity loginScreen(String key) {
        KeyActivity keyScreen = launch(KeyActivity.class);
        ((EditText) keyScreen.findViewById(R.id.et_key)).setText(key);
        keyScreen.findViewById(R.id.btn_key).performClick();
        waitUntil(keyScreen::isFinishing);
        return launch(LoginActivity.class, nextStarted(keyScreen));
    }

    /**
     * Signs in as a new user would, through the app's own screens: the key on KeyActivity, then
     * the login on LoginActivity. Returns the intent of the screen the login opened.
     */
    protected static Intent signIn(String key, String user, String pass) {
        LoginActivity login = loginScreen(key);
        ((EditText) login.findViewById(R.id.et_user)).setText(user);
        ((EditText) login.findViewById(R.id.et_pass)).setText(pass);
        login.findViewById(R.id.btn_login).performClick();
        waitUntil(login::isFinishing);
        return nextStarted(login);
    }

    /**
     * Signs in and goes on as the app does to the main screen (through WelcomeActivity on a first
     * access). Returns the MainActivity the app opened, with its map screen.
     */
    protected static MainActivity mainScreen(String key, String user, String pass) {
        Intent next = signIn(key, user, pass);
        if (next.getComponent().getClassName().equals(WelcomeActivity.class.getName())) {
            WelcomeActivity welcome = launch(WelcomeActivity.class, next);
            welcome.findViewById(R.id.welcome_button).performClick();
            next = nextStarted(welcome);
        }
        MainActivity main = launch(MainActivity.class, next);
        // As a user would, waits for the map's first load, whose vehicles are stored in the
        // background: a screen opened at once would create the new database beside it.
        waitUntil(AppTestBase::settled);
        return main;
    }

    protected static <T extends Activity> T launch(Class<T> type) {
        return launch(type, new Intent(context(), type));
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        return controller.get();
    }

    /** The controller that launched this screen, to take it through the lifecycle as Android does. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> controller(T activity) {
        return (ActivityController<T>) controllers.get(activity);
    }
}
