/*
 * Robolectric tests for JobActivity: which URL it loads at start, how its WebViewClient routes
 * links, and how it handles a new intent and its options menu. setUp resets the app through
 * AppDriver and stores the white and black lists in preferences before any activity starts, so
 * every test routes links against the same two prefixes. The tests reach activities only through
 * AppDriver and Robolectric shadows. They wait with runUntil wherever a page load or screen change
 * happens asynchronously.
 */
package com.ixvano.android.djobsw.activity;

import static com.ixvano.android.djobsw.activity.TermsOfUseActivityTest.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.Menu;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixvano.android.djobsw.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import standin.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class JobActivityTest {

    private Application app;

    @Before
    public void setUp() {
        AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
        // The lists are stored as bracketed strings, and the assertions below depend on them:
        // app.example links stay in the WebView, and jobs.example/blacklisted links go to an
        // external viewer.
        PreferencesUtil.putString(app, "ID_MANAGE_WHITE_LIST", "[https://app.example/]");
        PreferencesUtil.putString(app, "ID_MANAGE_BLACK_LIST", "[https://jobs.example/blacklisted/]");
    }

    /**
     * Starts JobActivity with the URL under the given extra key, so one helper covers both
     * URL_BUNDLE and URL_APPLINKS.
     */
    private Activity start(String extra, String url) {
        return AppDriver.start(new Intent(app, JobActivity.class).putExtra(extra, url));
    }

    @Test
    public void loadsTheSiteOrThePassedUrl() {
        // With no extra, the site root is loaded without a trailing slash.
        assertEquals("https://app.example", AppDriver.loadedUrl(AppDriver.start(new Intent(app, JobActivity.class))));
        assertEquals("https://jobs.example/a", AppDriver.loadedUrl(start("URL_BUNDLE", "https://jobs.example/a")));
        assertEquals("https://app.example/b", AppDriver.loadedUrl(start("URL_APPLINKS", "https://app.example/b")));
    }

    @Test
    public void linksAreRoutedAndNoLogoScreenReachingTopPageReloadsTheSite() {
        Activity job = start("URL_BUNDLE", "https://app.example/offer/1");
        WebView webView = AppDriver.webView(job);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // A result of false means the WebView loads a white-listed page itself; a mailto link is
        // consumed but starts nothing; a black-listed link is handed to an ACTION_VIEW intent.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/offer/2")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("mailto:jobs@app.example")));
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://jobs.example/blacklisted/x")));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://jobs.example/blacklisted/x", browser.getDataString());

        // A jobs.example link that is on neither list opens WithoutLogoActivity, which
        // AppDriver.follow picks up within 1000 ms along with its NON_LOGO_URL extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://jobs.example/company")));
        Activity noLogo = AppDriver.follow(1000);
        assertEquals("https://jobs.example/company", noLogo.getIntent().getStringExtra(WithoutLogoActivity.NON_LOGO_URL));
        assertTrue(AppDriver.runUntil(10000, () -> AppDriver.loadedUrl(noLogo) != null));
        WebView noLogoView = AppDriver.webView(noLogo);
        // Reaching the top of jobs.example in that screen closes it, which brings the original job
        // screen back to the front with the site reloaded.
        shadowOf(noLogoView).getWebViewClient().shouldOverrideUrlLoading(noLogoView, request("https://jobs.example/"));
        assertTrue(AppDriver.runUntil(1000, () -> AppDriver.top() == job));
        assertEquals("https://app.example", AppDriver.loadedUrl(job));
    }

    @Test
    public void newIntentWithLogoLoadsItAndMenuOpensNotificationSettings() {
        Activity job = AppDriver.start(new Intent(app, JobActivity.class));

        // A new intent carrying URL_WITH_LOGO is loaded in the existing activity rather than in a
        // new one.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(job,
                new Intent(app, JobActivity.class).putExtra("URL_WITH_LOGO", "https://app.example/offer/5"));
        assertEquals("https://app.example/offer/5", AppDriver.loadedUrl(job));

        // RoboMenu lets the options menu be built and clicked without a real toolbar; its first
        // item must start NotificationSettingActivity.
        Menu menu = new RoboMenu(job);
        job.onCreateOptionsMenu(menu);
        assertEquals("Notification settings", menu.getItem(0).getTitle().toString());
        assertTrue(job.onOptionsItemSelected(menu.getItem(0)));
        assertEquals(NotificationSettingActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
