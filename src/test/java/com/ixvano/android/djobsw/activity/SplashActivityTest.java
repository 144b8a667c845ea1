/*
 * Robolectric tests for SplashActivity, the launcher screen. It fetches the init JSON from the
 * site, caches its settings, switches activity aliases, checks versions and then routes to terms,
 * login or the job screen. Each test starts the launcher intent and waits through AppDriver, while
 * StandIn serves the init JSON, records requests per host and holds push permission flags. Helpers
 * read alias enable states, wait for a given dialog text and dismiss it, and peek at the next
 * started activity without removing it. Seeding preferences before the start makes a launch behave
 * like one after agreement. SiteWithoutScheme swaps in an application whose site lacks a scheme.
 */
package com.ixvano.android.djobsw.activity;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.webkit.CookieManager;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixvano.android.djobsw.JobApplication;
import com.ixvano.android.djobsw.util.PreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.AppDriver;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private static final String NO_CONNECTION =
            "Connection error: Could not connect to the server. Check your connection and try again.";

    private Application app;

    @Before
    public void setUp() {
        AppDriver.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    private Intent launcher() {
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /**
     * Aliases live in SplashActivity's package, so the component name is that package name plus
     * the alias.
     */
    private int aliasState(String alias) {
        return app.getPackageManager().getComponentEnabledSetting(
                new ComponentName(app, SplashActivity.class.getPackage().getName() + "." + alias));
    }

    private void startAndAwaitDialog(String text) {
        AppDriver.start(launcher());
        assertTrue(AppDriver.runUntil(10000, () -> text.equals(AppDriver.dialogText())));
        // Dismissing the dialog keeps it from standing over the next start in the same test.
        ShadowDialog.getLatestDialog().dismiss();
    }

    /** The class of the next activity started, left in the started list. */
    private String nextStart() {
        // The runUntil result is ignored: on timeout, peek returns null and getComponent throws,
        // which fails the test.
        AppDriver.runUntil(10000, () -> shadowOf(app).peekNextStartedActivity() != null);
        return shadowOf(app).peekNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void firstStartFetchesInitJsonAndReachesTermsWithPolicyPage() throws Exception {
        AppDriver.start(launcher());
        assertEquals(TermsOfUseActivity.class.getName(), nextStart());
        AppDriver.run(2000); // the splash stays in front: its check ran once, so one terms screen
        Intent started = shadowOf(app).getNextStartedActivity();
        // A second null read proves only one activity was started during the two seconds.
        assertNull(shadowOf(app).getNextStartedActivity());

        Activity terms = AppDriver.start(started);
        assertTrue(AppDriver.runUntil(10000, () -> AppDriver.loadedUrl(terms) != null));
        assertEquals("https://policy.example/application-privacy-policy", AppDriver.loadedUrl(terms));
        // A single request to app.example shows the init JSON was fetched once.
        assertEquals(1, StandIn.received("app.example").size());
        // No push permission before the terms are agreed.
        assertNull(StandIn.permissionFlag(FirebaseInstanceId.getInstance().getToken("", "FCM")));
    }

    @Test
    public void agreedStartRegistersPushAndGoesToLoginJobOrPassedUrl() throws Exception {
        // Policy version 1 plus the tutorial turned off makes this launch behave like one after
        // agreement, so it goes to login.
        PreferencesUtil.putInt(app, "INIT_JSON_POLICY_VERSION", 1);
        PreferencesUtil.putBoolean(app, "FLAG_DISPLAY_TUTORIAL", false);

        AppDriver.start(launcher());
        assertEquals(LoginActivity.class.getName(), nextStart());
        String token = FirebaseInstanceId.getInstance().getToken("", "FCM");
        // Push registration finishes asynchronously; the flag for this token becomes "1" once it
        // arrives.
        assertTrue(AppDriver.runUntil(10000, () -> "1".equals(StandIn.permissionFlag(token))));

        // Clearing the started list lets nextStart see only the next launch.
        shadowOf(app).clearNextStartedActivities();
        // A login cookie for the site sends the launch straight to JobActivity with
        // FLAG_HAS_COOKIE_LOGIN true.
        CookieManager.getInstance().setCookie("https://app.example", "djobsw_login=1");
        AppDriver.start(launcher());
        assertEquals(JobActivity.class.getName(), nextStart());
        assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("FLAG_HAS_COOKIE_LOGIN", false));

        // A URL_BUNDLE extra is passed on, so the job screen loads that URL instead of the site.
        AppDriver.start(new Intent(app, SplashActivity.class).putExtra("URL_BUNDLE", "https://jobs.example/offer/7"));
        assertEquals(JobActivity.class.getName(), nextStart());
        Activity passed = AppDriver.start(shadowOf(app).getNextStartedActivity());
        assertEquals("https://jobs.example/offer/7", AppDriver.loadedUrl(passed));
    }

    @Test
    public void initJsonSettingsAreCachedAndAliasesSwitched() {
        AppDriver.start(launcher());
        assertTrue(AppDriver.follow(10000) instanceof TermsOfUseActivity);
        // The default init JSON turns app links on and supplies both lists, which enables the
        // deep-link alias and disables the scheme alias.
        assertTrue(PreferencesUtil.getBoolean(app, "FLAG_APPLINKS", false));
        assertEquals("[https://app.example/]", PreferencesUtil.getString(app, "ID_MANAGE_WHITE_LIST", null));
        assertEquals("[https://jobs.example/blacklisted/]", PreferencesUtil.getString(app, "ID_MANAGE_BLACK_LIST", null));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, aliasState("SplashDeepLinkAlias"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, aliasState("SplashSchemeAlias"));

        // With flag_app_links false and no lists, the cached white list is removed and the two
        // aliases swap states.
        StandIn.setInitJson("{\"android\": {\"app_ver\": \"1\", \"policy_ver\": \"1\", \"flag_app_links\": false}}");
        AppDriver.start(launcher());
        assertTrue(AppDriver.follow(10000) instanceof TermsOfUseActivity);
        assertFalse(PreferencesUtil.getBoolean(app, "FLAG_APPLINKS", true));
        assertNull(PreferencesUtil.getString(app, "ID_MANAGE_WHITE_LIST", null));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, aliasState("SplashDeepLinkAlias"));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, aliasState("SplashSchemeAlias"));
    }

    @Test
    public void oldVersionBadDataBadCertificateAndNoConnectionShowTheirDialogs() {
        // An app_ver of 2 in the init JSON makes the splash demand an update.
        StandIn.setInitJson("{\"android\": {\"app_ver\": \"2\", \"policy_ver\": \"1\"}}");
        startAndAwaitDialog("Update required: A new version of the app is available. Please update it to continue.");
        // Content that is not JSON is reported with the same connection dialog as a missing
        // network.
        StandIn.setInitJson("<html>not json</html>");
        startAndAwaitDialog(NO_CONNECTION);
        StandIn.setInitJson(null);
        // A revoked certificate gets its own dialog; the finally restores the certificate even
        // when the wait fails.
        StandIn.useRevokedCertificate("app.example", true);
        try {
            startAndAwaitDialog("Connection error: The server certificate could not be verified.");
        } finally {
            StandIn.useRevokedCertificate("app.example", false);
        }

        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // Offline, the splash must show the dialog without contacting the server; clear followed
        // by the empty request list proves that no request was sent.
        shadowOf(telephony).setDataState(TelephonyManager.DATA_DISCONNECTED);
        StandIn.clear();
        AppDriver.start(launcher());
        AppDriver.run(500);
        assertEquals(NO_CONNECTION, AppDriver.dialogText());
        assertTrue(StandIn.received("app.example").isEmpty());
        // Reconnecting before pressing the negative, retry, button lets the second attempt reach
        // the server and go on to terms.
        shadowOf(telephony).setDataState(TelephonyManager.DATA_CONNECTED);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(AppDriver.follow(10000) instanceof TermsOfUseActivity);
    }

    /** An app whose site is set without its scheme. */
    public static class SiteWithoutScheme extends JobApplication {
        @Override
        public String getConnectedDomain() {
            return "app.example";
        }
    }

    @Test
    @Config(application = SiteWithoutScheme.class)
    public void siteThatIsNoUrlShowsTheConnectionDialog() {
        AppDriver.start(launcher());
        assertTrue(AppDriver.runUntil(10000, () -> NO_CONNECTION.equals(AppDriver.dialogText())));
    }
}
