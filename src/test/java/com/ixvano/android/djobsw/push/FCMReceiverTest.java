package com.ixvano.android.djobsw.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.google.firebase.messaging.RemoteMessage;
import com.ixvano.android.djobsw.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import standin.AppDriver;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class FCMReceiverTest {

    /**
     * Both the icon and the campaign image point at this one URL, so the fetch count below covers
     * both fields.
     */
    private static final String ICON = "https://img.example/icon.png";

    private Application app;
    private FCMReceiver receiver;

    @Before
    public void setUp() {
        AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
        receiver = Robolectric.buildService(FCMReceiver.class).create().get();
    }

    private List<Notification> posted() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    /**
     * Only msgId varies between calls. It is the key the receiver uses to drop repeats.
     */
    private static RemoteMessage message(String msgId) {
        return new RemoteMessage("100000000001", Map.of("body", "New jobs for you", "url", "https://app.example/jobs",
                "imageUrl", ICON, "xAPL_msg_id", msgId, "campaignImgUrl", ICON));
    }

    @Test
    public void messageWithPermissionIsPostedOnceWithFetchedIconAndCampaignPicture() {
        PreferencesUtil.putInt(app, "KEY_APLBASE_PERMISSION", 1);

        // The same id twice yields one notification, and only the first message fetches images.
        receiver.onMessageReceived(message("0123456789"));
        receiver.onMessageReceived(message("0123456789"));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("d Job SW", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("New jobs for you", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Bitmap icon = ((BitmapDrawable) notification.getLargeIcon().loadDrawable(app)).getBitmap();
        assertEquals(0xFF2E7D32, icon.getPixel(24, 24)); // the fetched icon, not the placeholder (0x1B5E20)
        Bitmap picture = notification.extras.getParcelable(Notification.EXTRA_PICTURE);
        // the square image fitted into the 450x192 dp big-picture box
        assertEquals(192.0 / 450, (double) picture.getHeight() / picture.getWidth(), 0.01);
        // the icon and the campaign image, fetched once for the first message only
        assertEquals(2, StandIn.received("img.example").size());
        assertEquals("/icon.png", StandIn.received("img.example").get(0).path);
    }

    @Test
    public void withoutPermissionNothingIsPostedAndTheIdIsStillSpent() {
        // Without the permission nothing is posted and no image is fetched.
        receiver.onMessageReceived(message("0123456789"));
        assertTrue(posted().isEmpty());
        assertTrue(StandIn.received("img.example").isEmpty());

        PreferencesUtil.putInt(app, "KEY_APLBASE_PERMISSION", 1);
        // Granting permission afterwards does not revive the id already spent, while a new id is
        // posted.
        receiver.onMessageReceived(message("0123456789"));
        assertTrue(posted().isEmpty());
        receiver.onMessageReceived(message("0123456790"));
        assertEquals(1, posted().size());
    }

    @Test
    public void newTokenIsRegisteredOnlyOnceTheTermsAreAgreed() {
        // This token arrives before any agreement and must not be sent.
        receiver.onNewToken("token-before-terms");
        PreferencesUtil.putInt(app, "POLICY_LAST_AGREED_VERSION", 1);
        receiver.onNewToken("token-after-terms");

        assertTrue(AppDriver.runUntil(10000, () -> StandIn.permissionFlag("token-after-terms") != null));
        assertEquals("1", StandIn.permissionFlag("token-after-terms"));
        // requests go out in order: nothing was sent for the token before the agreement
        List<StandIn.Request> sent = StandIn.received("service.example");
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).body.contains("\"registration_id\":\"token-after-terms\""));
    }
}
