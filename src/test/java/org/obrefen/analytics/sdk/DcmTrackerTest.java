/*
 * Drives the DcmTracker held by JobApplication to check that repeated auth calls send a single
 * request and that the ad-ID sync carries the advertising ID. The tracker calls return before
 * anything is sent, so the test turns the main looper with AppDriver.runUntil until the sync host
 * has a request. It then checks the recorded GET paths.
 */
package org.obrefen.analytics.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.ixvano.android.djobsw.JobApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import standin.AppDriver;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DcmTrackerTest {

    private static final String REFERER = "https://app.example/";
    /**
     * REFERER percent-encoded as it appears in the query string.
     */
    private static final String QUERY_REFERER = "https%3A%2F%2Fapp.example%2F";

    private Application app;
    private DcmTracker tracker;

    @Before
    public void setUp() {
        AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
        tracker = ((JobApplication) app).getTracker();
    }

    @Test
    public void authIsSentAtMostOnceInTenDaysAndTheAdIdSyncCarriesTheAdvertisingId() throws Exception {
        // Of these three calls only one request is recorded: none has an empty dcmanUid, and the
        // repeat with user-1 sends nothing.
        tracker.dcmAuth(app, 9, REFERER, "");
        tracker.dcmAuth(app, 9, REFERER, "user-1");
        tracker.dcmAuth(app, 9, REFERER, "user-1");
        // the sync goes out after any auth request the calls above made
        tracker.dcmSyAd(app, 9, REFERER, "user-1");
        // Waits up to ten seconds of real time for the sync request to arrive.
        assertTrue(AppDriver.runUntil(10000, () -> !StandIn.received("sy.dcm-analytics.com").isEmpty()));

        List<StandIn.Request> auth = StandIn.received("dev.dcm-analytics.com");
        assertEquals(1, auth.size());
        assertEquals("GET", auth.get(0).method);
        assertEquals("/dcm/auth/spReceive/gx?idsite=9&dcmanUid=user-1&referer=" + QUERY_REFERER, auth.get(0).path);
        StandIn.Request sync = StandIn.received("sy.dcm-analytics.com").get(0);
        assertEquals("GET", sync.method);
        assertEquals("/dcm/sy/ad/?idsite=9&dcmanUid=user-1&referer=" + QUERY_REFERER + "&adId="
                + AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), sync.path);
    }
}
