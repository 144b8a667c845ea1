/*
 * Robolectric tests for NotificationSettingActivity, where a checkbox registers or withdraws push
 * permission on the push server. open starts the screen and waits until the progress dialog is
 * gone or shows text. saved polls for the confirmation dialog. press clicks a dialog button and
 * lets its handler run. setConnected toggles the telephony data state that the screen checks
 * before sending. StandIn records the requests received and the permission flag stored per token,
 * so the tests can compare them with the checkbox.
 */
package com.ixvano.android.djobsw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixvano.android.djobsw.R;
import com.ixvano.android.djobsw.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.AppDriver;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class NotificationSettingActivityTest {

    /**
     * The saved message is matched only by this suffix, so any text before the colon is ignored.
     */
    private static final String SAVED = ": Notification settings saved.";
    private static final String NO_CONNECTION =
            "Connection error: Could not connect to the server. Check your connection and try again.";

    private Application app;

    @Before
    public void setUp() {
        AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    /** Opens the screen and waits until the push server's answer replaced the progress dialog. */
    private CheckBox open() {
        Activity screen = AppDriver.start(new Intent(app, NotificationSettingActivity.class));
        // Done when no dialog is showing or its text is non-empty; empty text is taken to mean the
        // progress dialog is still up.
        assertTrue(AppDriver.runUntil(10000, () -> AppDriver.dialogText() == null || !AppDriver.dialogText().isEmpty()));
        return screen.findViewById(R.id.cb_notification_setting);
    }

    private static boolean saved() {
        // String.valueOf turns a missing dialog into "null", which never ends with SAVED, so
        // polling goes on instead of failing on null.
        return AppDriver.runUntil(10000, () -> String.valueOf(AppDriver.dialogText()).endsWith(SAVED));
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppDriver.run(100);
    }

    private void setConnected(boolean on) {
        shadowOf(app.getSystemService(TelephonyManager.class)).setDataState(
                on ? TelephonyManager.DATA_CONNECTED : TelephonyManager.DATA_DISCONNECTED);
    }

    @Test
    public void tapsRegisterOrWithdrawThePermissionThatTheScreenShows() throws Exception {
        // Fetched with the same arguments the app uses, so StandIn's flag for this token is the
        // one the screen changes.
        String token = FirebaseInstanceId.getInstance().getToken("100000000001", "FCM");
        CheckBox box = open();
        assertFalse(box.isChecked());

        // Only the first tap counts: the second is reverted, and the count below shows a single
        // registration request.
        box.performClick();
        box.performClick(); // within 500 ms: undone
        assertTrue(box.isChecked());
        assertTrue(saved());
        assertEquals("1", StandIn.permissionFlag(token));
        assertEquals(1, StandIn.received("service.example").stream().filter(r -> r.path.contains("regist_push_key")).count());

        // a new screen shows the server's flag, not the one stored on the device
        PreferencesUtil.putInt(app, "KEY_APLBASE_PERMISSION", 0);
        box = open();
        assertTrue(box.isChecked());
        box.performClick();
        assertTrue(saved());
        assertFalse(box.isChecked());
        assertEquals("0", StandIn.permissionFlag(token));
    }

    @Test
    public void noConnectionAndServerErrorsShowTheirDialogs() throws Exception {
        // With data disconnected, the screen shows the connection error instead of querying the
        // server.
        setConnected(false);
        CheckBox box = open();
        assertEquals(NO_CONNECTION, AppDriver.dialogText());
        setConnected(true);
        press(DialogInterface.BUTTON_NEGATIVE); // retry
        assertTrue(AppDriver.runUntil(10000, () -> AppDriver.dialogText() == null));

        setConnected(false);
        // A tap while offline must send nothing; the check below finds no regist_push_key request.
        box.performClick();
        assertEquals(NO_CONNECTION, AppDriver.dialogText());
        press(DialogInterface.BUTTON_POSITIVE); // OK undoes the tap
        assertFalse(box.isChecked());
        assertTrue(StandIn.received("service.example").stream().noneMatch(r -> r.path.contains("regist_push_key")));

        setConnected(true);
        // A revoked certificate for the push server makes the query fail with the settings error;
        // the finally restores it so later tests get a valid certificate.
        StandIn.useRevokedCertificate("service.example", true);
        try {
            open();
            assertEquals("Error: Could not change the notification settings.", AppDriver.dialogText());
        } finally {
            StandIn.useRevokedCertificate("service.example", false);
        }
    }
}
