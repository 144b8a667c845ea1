/*
 * Robolectric tests for NotificationReceiverActivity, the screen a tapped push notification opens.
 * tap builds the intent as the notification carries it, with URL, message id and notified time. It
 * checks that the activity finishes at once and returns the intent it started.
 * StandIn.openingReports collects the opening reports sent to the server. The tests cover a scheme
 * URL, a web URL and a missing URL.
 */
package com.ixvano.android.djobsw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import standin.AppDriver;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverActivityTest {

    private Application app;

    @Before
    public void setUp() {
        AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** Taps a notification as FCMReceiver built it; returns the intent the app started. */
    private Intent tap(String url, String messageId) {
        Intent intent = new Intent(app, NotificationReceiverActivity.class)
                .putExtra("URL", url).putExtra("MESSAGE_ID", messageId).putExtra("NOTIFIED_TIME", 1700000000000L);
        // The activity must finish immediately, forwarding the tap rather than showing anything.
        assertTrue(AppDriver.start(intent).isFinishing());
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void schemeUrlIsViewedAndTheOpeningReported() throws Exception {
        Intent next = tap("djobsw://jobs/42", "0123456789");

        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("djobsw://jobs/42", next.getDataString());
        // The report is sent asynchronously, so the test polls up to 10 seconds before reading the
        // first one.
        assertTrue(AppDriver.runUntil(10000, () -> !StandIn.openingReports().isEmpty()));
        Map<String, String> report = StandIn.openingReports().get(0);
        assertEquals("0123456789", report.get("xAPL_msg_id"));
        // The reported registration id must equal the Firebase token fetched with the same
        // arguments the app uses.
        assertEquals(FirebaseInstanceId.getInstance().getToken("100000000001", "FCM"), report.get("registration_id"));
        assertEquals(app.getPackageName(), report.get("package_name"));
    }

    @Test
    public void otherUrlGoesToSplashAndNoneToTheSchemeRoot() {
        // A web URL goes to SplashActivity under URL_BUNDLE; its message id "123" has fewer than
        // ten characters, so no report follows.
        Intent next = tap("https://jobs.example/offer/7", "123");
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("https://jobs.example/offer/7", next.getStringExtra("URL_BUNDLE"));
        // Waiting 1500 ms gives any report for "123" time to arrive, so the single report counted
        // below is known to belong to ABCDEFGHIJ.
        AppDriver.run(1500);

        next = tap(null, "ABCDEFGHIJ");
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("djobsw://", next.getDataString());
        // only the 10-character message id is reported
        assertTrue(AppDriver.runUntil(10000, () -> !StandIn.openingReports().isEmpty()));
        // Waiting 300 ms after the first report catches any late second report before the count is
        // checked.
        AppDriver.run(300);
        assertEquals(1, StandIn.openingReports().size());
        assertEquals("ABCDEFGHIJ", StandIn.openingReports().get(0).get("xAPL_msg_id"));
    }
}
