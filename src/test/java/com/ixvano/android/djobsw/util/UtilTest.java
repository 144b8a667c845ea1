/*
 * Tests Util.isAllowWebViewUrl against white and black lists stored in preferences. A URL starting
 * with a whitelist entry gives 1, one starting with a blacklist entry gives 2, null or a non-http
 * scheme gives -999, and anything else gives 0. With no whitelist stored, a formerly whitelisted
 * URL falls to 0.
 */
package com.ixvano.android.djobsw.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void isAllowWebViewUrlAnswersWhiteBlackNotHttpOrOther() {
        Application app = RuntimeEnvironment.getApplication();
        // Stored as SplashActivity stores init.json's lists: List.toString().
        PreferencesUtil.putString(app, "ID_MANAGE_WHITE_LIST", List.of("https://app.example/", "http://app.example/").toString());
        PreferencesUtil.putString(app, "ID_MANAGE_BLACK_LIST", List.of("https://jobs.example/blacklisted/").toString());

        assertEquals(1, Util.isAllowWebViewUrl(app, "https://app.example/offer/1"));
        // The http entry is matched on its own, so both schemes need their own whitelist entry.
        assertEquals(1, Util.isAllowWebViewUrl(app, "http://app.example/"));
        assertEquals(2, Util.isAllowWebViewUrl(app, "https://jobs.example/blacklisted/x"));
        assertEquals(-999, Util.isAllowWebViewUrl(app, "djobsw://top"));
        assertEquals(-999, Util.isAllowWebViewUrl(app, null));
        assertEquals(0, Util.isAllowWebViewUrl(app, "https://jobs.example/company"));
        // The entry ends in a slash, so a host that merely begins with "app.example" is not a
        // prefix match.
        assertEquals(0, Util.isAllowWebViewUrl(app, "https://app.example.evil.example/"));

        PreferencesUtil.remove(app, "ID_MANAGE_WHITE_LIST");
        // After the whitelist is removed, the same URL that gave 1 above now gives 0.
        assertEquals(0, Util.isAllowWebViewUrl(app, "https://app.example/offer/1"));
    }
}
