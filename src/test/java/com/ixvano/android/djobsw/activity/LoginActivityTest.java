/*
 * Robolectric tests for LoginActivity: logging in through the ID manager app, falling back when
 * that app is missing or login is skipped, the error dialog, and the notification setup. setUp
 * resets the app through AppDriver and keeps the returned IdManagerStandIn, so tests can inspect
 * its registered keys and issued token. It also clears static token and retry state that could
 * otherwise carry over between tests. clickAndGetNext starts the login screen, presses a button
 * and waits up to 20 seconds for the JobActivity intent. Tests start that intent by hand when they
 * need the job screen.
 */
package com.ixvano.android.djobsw.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;

import androidx.appcompat.app.AlertDialog;

import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.R;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import standin.AppDriver;
import standin.IdManagerStandIn;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private Application app;
    private IdManagerStandIn idManager;

    @Before
    public void setUp() throws Exception {
        idManager = AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
        // As in a fresh process: no token, no ID manager retries counted.
        JobApplication.sOnetimeToken = "";
        // mRetry is a private static field, so it is reset by reflection; setInt with a null
        // target writes the static value, and renaming the class or field makes this lookup throw.
        Field retry = Class.forName("com.ixvano.android.djobsw.service.CommunicateEntity").getDeclaredField("mRetry");
        retry.setAccessible(true);
        retry.setInt(null, 0);
    }

    /**
     * Starting the login screen also starts a permission request; consuming it here keeps it from
     * being mistaken for the next screen.
     */
    private Activity startLogin() {
        Activity login = AppDriver.start(new Intent(app, LoginActivity.class));
        shadowOf(app).getNextStartedActivity(); // the POST_NOTIFICATIONS request
        return login;
    }

    /** The next activity started (AppDriver.follow misses it when the only screen finishes). */
    private Intent clickAndGetNext(int button) {
        startLogin().findViewById(button).performClick();
        // Polls until any activity has been started; the intent must then be JobActivity,
        // whichever button was pressed.
        assertTrue(AppDriver.runUntil(20000, () -> shadowOf(app).peekNextStartedActivity() != null));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(JobActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void loginRegistersServiceThenHandsOneTimeTokenToJobScreen() {
        // The returned intent is started by hand because the login screen finishes and leaves
        // AppDriver nothing to follow.
        Activity job = AppDriver.start(clickAndGetNext(R.id.login_button));

        assertEquals(1, idManager.getRegisteredKeys().size()); // the stand-in had none registered
        assertNotNull(idManager.getLastToken());
        assertEquals("https://app.example", AppDriver.loadedUrl(job));
        // The token issued by the ID manager must reach the page as the one-time-token header on
        // the WebView's load.
        assertEquals(idManager.getLastToken(),
                shadowOf(AppDriver.webView(job)).getLastAdditionalHttpHeaders().get(JobActivity.HEADER_ONETIME_TOKEN));
    }

    @Test
    public void withoutIdManagerOrSkippedGoesToJobScreenWithoutToken() {
        // Removing the package makes the ID manager unavailable; the stale token set next must not
        // be sent, and the intent must carry FLAG_HAS_COOKIE_LOGIN false.
        shadowOf(app.getPackageManager()).removePackage(IdManagerStandIn.PACKAGE_NAME);
        JobApplication.sOnetimeToken = "stale";
        Intent next = clickAndGetNext(R.id.login_button);
        assertFalse(next.getBooleanExtra("FLAG_HAS_COOKIE_LOGIN", true));
        // Null headers show that no one-time token went with the load.
        assertNull(shadowOf(AppDriver.webView(AppDriver.start(next))).getLastAdditionalHttpHeaders());

        // Skipping login sets FLAG_HAS_COOKIE_LOGIN true, the opposite of the missing-ID-manager
        // case.
        assertTrue(clickAndGetNext(R.id.login_skip_button).getBooleanExtra("FLAG_HAS_COOKIE_LOGIN", false));
    }

    @Test
    public void idManagerErrorShowsDialogThatExitsToIdManager() {
        // The device refuses to bind the ID manager's service (the stand-in answers no errors).
        shadowOf(app).declareComponentUnbindable(new ComponentName(IdManagerStandIn.PACKAGE_NAME, IdManagerStandIn.SERVICE_NAME));
        Activity login = startLogin();
        login.findViewById(R.id.login_button).performClick();

        // Polls up to 10 seconds because the bind failure surfaces only after the click's work has
        // run.
        assertTrue(AppDriver.runUntil(10000,
                () -> "Error: Login failed. Please check your ID in the ID manager app.".equals(AppDriver.dialogText())));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // run(100) lets the button's handler start the ID manager screen, finish the login screen
        // and end the process.
        AppDriver.run(100);

        assertEquals("com.ixvano.android.idmanager.activity.DocomoIdTopActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
        // ShadowProcess records the kill of the app's own pid instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void createsNotificationChannelAsksPermissionAndBackFinishes() {
        // Opened directly instead of through startLogin, and cast so the back-press dispatcher can
        // be reached; the channel must already exist right after creation.
        LoginActivity login = (LoginActivity) AppDriver.start(new Intent(app, LoginActivity.class));

        assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel("d_job_notification"));
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(login).getLastRequestedPermission().requestedPermissions);
        login.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(login.isFinishing());
    }
}
