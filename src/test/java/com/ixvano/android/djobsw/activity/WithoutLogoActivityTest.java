/*
 * Tests the screen that shows a page given in the NON_LOGO_URL extra. The page is loaded only
 * after a certificate check. A revoked host gets an update dialog instead, and back during a
 * pending check closes the screen. Links are sorted by the page's WebViewClient: a review scheme
 * starts the review flow, whitelisted URLs return to the job screen, and the top page ends the
 * screen with RESULT_OK. The WebChromeClient's file chooser and the close button are checked too.
 * The start, loaded and follow helpers chain: start builds the screen, loaded waits for PAGE,
 * follow asks the client about one URL.
 */
package com.ixvano.android.djobsw.activity;

import static com.ixvano.android.djobsw.activity.TermsOfUseActivityTest.request;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.ComponentActivity;

import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.net.InetAddress;
import java.net.ServerSocket;

import standin.AppDriver;

@RunWith(RobolectricTestRunner.class)
public class WithoutLogoActivityTest {

    private static final String PAGE = "https://jobs.example/company";

    private Application app;

    @Before
    public void setUp() {
        AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
        // The whitelist entry decides which links send the user back to the job screen.
        PreferencesUtil.putString(app, "ID_MANAGE_WHITE_LIST", "[https://app.example/]");
    }

    private Activity start(String url) {
        return AppDriver.start(new Intent(app, WithoutLogoActivity.class).putExtra(WithoutLogoActivity.NON_LOGO_URL, url));
    }

    /**
     * Callers get a screen whose PAGE load has completed, so link and chooser checks run against a
     * shown page.
     */
    private Activity loaded() {
        Activity page = start(PAGE);
        assertTrue(AppDriver.runUntil(10000, () -> PAGE.equals(AppDriver.loadedUrl(page))));
        return page;
    }

    /**
     * Returns true when the client takes the URL over instead of letting the WebView load it.
     */
    private static boolean follow(Activity page, String url) {
        WebView webView = AppDriver.webView(page);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, request(url));
    }

    @Test
    public void givenUrlIsLoadedOnlyAfterItsCertificateCheck() {
        // A host that passes the check gets its page loaded.
        loaded();

        // For this host, the check ends in the update dialog, and the WebView never loads any URL.
        Activity revoked = start("https://revoked.example/company");
        assertTrue(AppDriver.runUntil(10000, () -> AppDriver.dialogText() != null));
        assertEquals("Update required: A new version of the app is available. Please update it to continue.",
                AppDriver.dialogText());
        assertNull(AppDriver.loadedUrl(revoked));
    }

    @Test
    public void backWhileTheCertificateCheckRunsCloses() throws Exception {
        // a server that takes the connection and does not answer yet
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket accepts connections (backlog 1) but never writes, so the certificate
            // check is still pending when back is pressed.
            Activity page = start("https://localhost:" + slow.getLocalPort() + "/company");
            ((ComponentActivity) page).getOnBackPressedDispatcher().onBackPressed();
            assertTrue(page.isFinishing());
            // Even after 500 of driver time, the closed screen must not show a result dialog from
            // the check it left behind.
            AppDriver.run(500);
            assertNull(AppDriver.dialogText());
        }
    }

    @Test
    public void reviewLinkStartsReviewWhiteListGoesBackToJobScreenTopPageReturnsOk() {
        Activity page = loaded();
        // The review scheme is taken over and only logs completion of the review flow. It starts
        // no activity and leaves the page open.
        assertTrue(follow(page, "djobswreview://review"));
        AppDriver.run(100);
        assertTrue(ShadowLog.getLogsForTag("DJOBSW").stream().anyMatch(log -> log.msg.equals("## launchReviewFlow: complete")));
        assertNull(shadowOf(app).peekNextStartedActivity());
        assertFalse(page.isFinishing());

        // A whitelisted link finishes this screen and brings the existing job screen forward with
        // FLAG_ACTIVITY_REORDER_TO_FRONT, passing the link as URL_WITH_LOGO.
        follow(page, "https://app.example/offer/9");
        Intent back = shadowOf(app).getNextStartedActivity();
        assertEquals(JobActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("https://app.example/offer/9", back.getStringExtra("URL_WITH_LOGO"));
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        assertTrue(page.isFinishing());

        // The top page is not taken over (false), yet it still sets RESULT_OK and finishes the
        // screen.
        Activity other = loaded();
        assertFalse(follow(other, "https://jobs.example/"));
        assertEquals(Activity.RESULT_OK, shadowOf(other).getResultCode());
        assertTrue(other.isFinishing());
    }

    @Test
    public void fileChooserHandsPickedFileToPageAndCloseButtonFinishes() {
        Activity page = loaded();
        WebView webView = AppDriver.webView(page);
        // A one-element array lets the callback lambda store the Uri array it is given.
        Uri[][] picked = new Uri[1][];
        // createIntent returns null, so the ACTION_OPEN_DOCUMENT intent checked below is built by
        // the activity from the mode and accept types.
        FileChooserParams params = new FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] {"application/pdf"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };

        // True means the chooser is handled and the callback is kept until the picker's result
        // arrives.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, params));
        IntentForResult chooser = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, chooser.intent.getAction());
        assertArrayEquals(new String[] {"application/pdf"}, chooser.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri file = Uri.parse("content://docs/cv.pdf");
        // Feeding the picker result back to the activity must hand exactly the picked Uri to the
        // page's callback.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[] {file}, picked[0]);

        // The clear button closes the screen.
        page.findViewById(R.id.clear).performClick();
        assertTrue(page.isFinishing());
    }
}
