/*
 * Checks that a broadcast addressed by class name to DocomoIdReceiver ends the login. Before it, a
 * login cookie and a one-time token make AuthParams report a login. After the main looper runs,
 * AuthParams no longer reports one and JobApplication.sOnetimeToken is empty.
 */
package com.ixvano.android.djobsw.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;

import com.ixvano.android.djobsw.JobApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocomoIdReceiverTest {

    @Test
    public void idChangeFromIdManagerEndsTheLogin() {
        Application app = RuntimeEnvironment.getApplication();
        CookieManager.getInstance().setCookie("https://app.example", "djobsw_login=1");
        // sOnetimeToken is a static field, so its value is shared with everything else in this JVM
        // until reset.
        JobApplication.sOnetimeToken = "token";
        assertTrue(AuthParams.getInstance().parseCookieParams("https://app.example").isLogin());

        // The ID manager broadcasts to the receiver class the app registered with it (no action given).
        app.sendBroadcast(new Intent().setClassName(app, DocomoIdReceiver.class.getName()));
        // The receiver runs on the main looper, and idling it delivers the broadcast before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(AuthParams.getInstance().parseCookieParams("https://app.example").isLogin());
        assertEquals("", JobApplication.sOnetimeToken);
    }
}
