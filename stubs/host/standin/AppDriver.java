/*
 * The device around the app, for the start runner and the tests: under Robolectric, it starts the
 * stand-in servers and the ID manager stand-in, gives the device a data connection and Android's
 * HTTP stack (OkHttp behind HttpURLConnection), starts, pauses and finishes the app's screens,
 * turns the main looper while the app's background threads work for real, and reads what the
 * screen shows.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import okhttp3.OkHttpClient;
import okhttp3.OkUrlFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;

public final class AppDriver {

    /** The app's screens, top first. */
    private static final Deque<Screen> sScreens = new ArrayDeque<>();
    private static Activity sLast;

    private AppDriver() {
    }

    /**
     * Starts the servers with nothing recorded or set, installs the ID manager stand-in and
     * connects the device.
     */
    public static IdManagerStandIn setUp() {
        StandIn.start();
        StandIn.reset();
        if (System.getProperty("standin.okhttp") == null) {
            // The device's HttpURLConnection is OkHttp's, as on Android (4xx replies throw
            // FileNotFoundException); built after StandIn set the trust store.
            URL.setURLStreamHandlerFactory(new OkUrlFactory(new OkHttpClient()));
            System.setProperty("standin.okhttp", "on");
        }
        sScreens.clear();
        sLast = null;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(TelephonyManager.DATA_CONNECTED);
        return IdManagerStandIn.install(app);
    }

    /** Turns the main looper for about ms of real time, while background threads work. */
    public static void run(long ms) {
        runUntil(ms, () -> false);
    }

    /** Turns the main looper until the condition holds or maxMs of real time have passed. */
    public static boolean runUntil(long maxMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + maxMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    /**
     * Starts the activity an intent names, as Android would: the screen under it pauses and
     * stops.
     */
    public static Activity start(Intent intent) {
        return push(intent, null, -1);
    }

    /**
     * Turns the main looper until the top screen starts one of the app's own activities, and
     * starts it; null when none was started within maxMs.
     */
    public static Activity follow(long maxMs) {
        IntentForResult[] next = new IntentForResult[1];
        runUntil(maxMs, () -> (next[0] = takeOwnStart()) != null);
        return next[0] == null ? null : push(next[0].intent, sScreens.peek(), next[0].requestCode);
    }

    /** The screen on top. */
    public static Activity top() {
        return sScreens.isEmpty() ? null : sScreens.peek().controller.get();
    }

    private static IntentForResult takeOwnStart() {
        // The starts are the device's, not a screen's: read them through the last screen started
        // when the one that started them has finished already.
        Activity top = sScreens.isEmpty() ? sLast : top();
        IntentForResult next = top == null ? null : shadowOf(top).peekNextStartedActivityForResult();
        if (next == null || next.intent.getComponent() == null
                || !top.getPackageName().equals(next.intent.getComponent().getPackageName())) {
            return null;
        }
        return shadowOf(top).getNextStartedActivityForResult();
    }

    private static Activity push(Intent intent, Screen caller, int requestCode) {
        Screen top = sScreens.peek();
        if (top != null && !top.stopped && !top.controller.get().isFinishing()) {
            top.controller.pause().stop();
            top.stopped = true;
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            sScreens.push(new Screen(Robolectric.buildActivity(cls, intent).setup(), caller, requestCode));
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        Activity started = top();
        sLast = started;
        settle();
        return started;
    }

    /**
     * Destroys the finished screens; one started for a result hands it back to its caller, which
     * gets it when it comes back on top.
     */
    private static void settle() {
        for (Iterator<Screen> it = sScreens.iterator(); it.hasNext(); ) {
            Screen screen = it.next();
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            it.remove();
            if (!screen.stopped) {
                screen.controller.pause().stop();
            }
            screen.controller.destroy();
            if (screen.caller != null && screen.requestCode >= 0) {
                screen.caller.results.add(new Object[] {screen.requestCode,
                        shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent()});
            }
        }
        Screen top = sScreens.peek();
        if (top != null && top.stopped) {
            top.stopped = false;
            top.controller.restart();
            for (Object[] result : top.results) {
                shadowOf(top.controller.get()).callOnActivityResult((Integer) result[0], (Integer) result[1], (Intent) result[2]);
            }
            top.results.clear();
            top.controller.resume();
            settle();
        }
    }

    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Screen caller;
        final int requestCode;
        final List<Object[]> results = new ArrayList<>();
        boolean stopped;

        Screen(ActivityController<? extends Activity> controller, Screen caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** Title and message of the latest dialog still showing, or null. */
    public static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        TextView message = dialog.findViewById(android.R.id.message);
        return (title == null ? "" : title.getText() + ": ") + (message == null ? "" : message.getText());
    }

    /** The first WebView of a screen, or null. */
    public static WebView webView(Activity activity) {
        return find(activity.getWindow().getDecorView(), WebView.class);
    }

    /** The URL a screen's WebView loaded last, or null. */
    public static String loadedUrl(Activity activity) {
        WebView webView = webView(activity);
        return webView == null ? null : shadowOf(webView).getLastLoadedUrl();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
