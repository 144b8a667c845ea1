/*
 * Robolectric tests for the terms-of-use screen, driven through AppDriver. One test launches the
 * app from its launcher intent, follows the splash into the terms screen and waits for the policy
 * page to load. It then checks that the checkbox unlocks the accept button, and that accepting
 * returns RESULT_OK, stores two policy versions and lets the splash go on to the tutorial. The
 * other test starts the screen directly and calls its WebViewClient with proxied requests to see
 * which links stay in the WebView and which become a browser intent. The request helper is also
 * used by the other activity tests in this package.
 */
package com.ixvano.android.djobsw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.util.PreferencesUtil;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class TermsOfUseActivityTest {

    /**
     * Both tests wait for this page. The link test also appends a fragment to it to show that the
     * policy page with an anchor still stays in the WebView.
     */
    private static final String POLICY = "https://policy.example/application-privacy-policy";

    private Application app;

    @Before
    public void setUp() {
        AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** The request a WebView hands its WebViewClient (the app reads only getUrl). */
    static WebResourceRequest request(String url) {
        // The proxy answers every interface method with the parsed Uri, so only getUrl gives a
        // usable value. A method with another return type, such as isForMainFrame returning
        // boolean, would throw a ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void checkboxEnablesAcceptWhichStoresVersionsAndSplashGoesOnToTutorial() {
        AppDriver.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // The activity the launch leads to is taken as the terms screen. The splash stays
        // underneath it and receives its result later.
        Activity terms = AppDriver.follow(10000);
        // The policy page must have finished loading before the checkbox and button are used.
        assertTrue(AppDriver.runUntil(10000, () -> POLICY.equals(AppDriver.loadedUrl(terms))));

        // The accept button starts out unclickable, and only the checkbox click turns it on.
        assertFalse(terms.findViewById(R.id.btn_accepterm).isClickable());
        terms.findViewById(R.id.checkbox).performClick();
        assertTrue(terms.findViewById(R.id.btn_accepterm).isClickable());
        terms.findViewById(R.id.btn_accepterm).performClick();

        // The -1 defaults make the checks fail if nothing was stored. Accepting must save 1 as
        // INIT_JSON_POLICY_VERSION and 1200 as POLICY_LAST_AGREED_VERSION.
        assertEquals(Activity.RESULT_OK, shadowOf(terms).getResultCode());
        assertEquals(1, PreferencesUtil.getInt(app, "INIT_JSON_POLICY_VERSION", -1));
        assertEquals(1200, PreferencesUtil.getInt(app, "POLICY_LAST_AGREED_VERSION", -1));
        // The splash gets the result, starts the tutorial and finishes.
        assertTrue(AppDriver.follow(10000) instanceof TutorialActivity);
    }

    @Test
    public void linksStayOnTermsOrWhiteListOthersGoToBrowserAndDetailLoadsPolicy() {
        // The whitelist is stored in List.toString form: brackets around one prefix.
        PreferencesUtil.putString(app, "ID_MANAGE_WHITE_LIST", "[https://app.example/]");
        // The screen is started directly with KEY_POLICY_VERSION 1 instead of through the splash.
        Activity terms = AppDriver.start(new Intent(app, TermsOfUseActivity.class).putExtra("KEY_POLICY_VERSION", 1));
        WebView webView = AppDriver.webView(terms);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Returning false lets the WebView load the URL itself. This holds for both terms hosts,
        // the whitelisted prefix and the policy page with a fragment.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://terms.example/rules")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://terms-legacy.example/rules")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://app.example/help")));
        assertFalse(client.shouldOverrideUrlLoading(webView, request(POLICY + "#contact")));
        // peek leaves the started-activity queue as it is, so the browser intent checked below is
        // the first one queued.
        assertNull(shadowOf(app).peekNextStartedActivity());
        // Any other URL is taken over (true) and handed on as an ACTION_VIEW intent carrying that
        // exact URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://jobs.example/other")));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://jobs.example/other", browser.getDataString());

        // The initial policy load must be finished before the test navigates away from it.
        assertTrue(AppDriver.runUntil(10000, () -> POLICY.equals(AppDriver.loadedUrl(terms))));
        webView.loadUrl("https://terms.example/rules");
        // After the WebView has moved to the rules page, the detail button must bring the policy
        // page back.
        terms.findViewById(R.id.term_of_use_detail_button).performClick();
        assertTrue(AppDriver.runUntil(10000, () -> POLICY.equals(AppDriver.loadedUrl(terms))));
    }
}
