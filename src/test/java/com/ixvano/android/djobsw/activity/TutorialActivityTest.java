/*
 * Tests the tutorial screen's two exits. It is started with a URL_APPLINKS extra. The bundled
 * page's start link leads to login, and the bottom button, with a login cookie set, leads to the
 * job screen. leftFor holds the checks both exits share, and each test adds its own.
 */
package com.ixvano.android.djobsw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    private Application app;
    private Activity tutorial;

    @Before
    public void setUp() {
        AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
        // The app-link URL given here must be passed on unchanged by whichever exit is taken.
        tutorial = AppDriver.start(new Intent(app, TutorialActivity.class).putExtra("URL_APPLINKS", "https://app.example/3"));
    }

    /**
     * Both exits must finish the tutorial, store FLAG_DISPLAY_TUTORIAL as false and start the
     * given class with the same URL_APPLINKS. The default of true makes a missing write fail. The
     * intent is returned so a caller can check further extras.
     */
    private Intent leftFor(Class<?> next) {
        assertTrue(tutorial.isFinishing());
        assertFalse(PreferencesUtil.getBoolean(app, "FLAG_DISPLAY_TUTORIAL", true));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(next.getName(), intent.getComponent().getClassName());
        assertEquals("https://app.example/3", intent.getStringExtra("URL_APPLINKS"));
        return intent;
    }

    @Test
    public void bundledPageStartLinkClearsFlagAndGoesToLogin() {
        WebView webView = AppDriver.webView(tutorial);
        // The tutorial content comes from the app's bundled assets, not from the network.
        assertEquals("file:///android_asset/tutorial/index.html", AppDriver.loadedUrl(tutorial));

        // The start link is a file URL inside the same asset folder, and the client must take it
        // over instead of loading it.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                TermsOfUseActivityTest.request("file:///android_asset/tutorial/djobstartURL")));

        leftFor(LoginActivity.class);
    }

    @Test
    public void bottomButtonWhenLoggedInClearsFlagAndGoesToJobScreen() {
        // With this login cookie present, the bottom button picks the job screen instead of login.
        CookieManager.getInstance().setCookie("https://app.example", "djobsw_login=1");

        tutorial.findViewById(R.id.tutorial_bottom_button).performClick();

        // The job screen is told through FLAG_HAS_COOKIE_LOGIN that the login came from the
        // cookie.
        assertTrue(leftFor(JobActivity.class).getBooleanExtra("FLAG_HAS_COOKIE_LOGIN", false));
    }
}
