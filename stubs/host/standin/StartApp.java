/*
 * The app's start: Android (Robolectric here) launches SplashActivity with the launcher intent,
 * with the stand-in servers and the ID manager stand-in running. Prints each screen the app
 * reaches, each dialog it shows and each URL a WebView loads. Run: mvn -q test -Dtest=StartApp
 */
package standin;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Objects;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        AppDriver.setUp();
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = AppDriver.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        System.out.println("screen: " + screen.getClass().getSimpleName());
        String dialog = null;
        String url = null;
        long quietUntil = System.currentTimeMillis() + 5000;
        long deadline = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < Math.min(quietUntil, deadline)) {
            Activity next = AppDriver.follow(100);
            if (next != null) {
                screen = next;
                System.out.println("screen: " + screen.getClass().getSimpleName());
                quietUntil = System.currentTimeMillis() + 5000;
            }
            String shown = AppDriver.dialogText();
            if (shown != null && !shown.equals(dialog)) {
                System.out.println("dialog: " + shown);
                quietUntil = System.currentTimeMillis() + 5000;
            }
            dialog = shown;
            String loaded = AppDriver.loadedUrl(screen);
            if (loaded != null && !Objects.equals(loaded, url)) {
                System.out.println("webview: " + loaded);
                quietUntil = System.currentTimeMillis() + 5000;
            }
            url = loaded;
        }
    }
}
