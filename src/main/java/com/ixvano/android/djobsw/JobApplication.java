package com.ixvano.android.djobsw;

import org.obrefen.analytics.sdk.DcmAnalyticsApplication;

/**
 * The app's Application: holds the launch state and the one-time token of the ID manager login.
 */
public class JobApplication extends DcmAnalyticsApplication {

    /** Whether this launch came from the launcher icon (not from a URL scheme). */
    public static boolean sIsStartApplicationFromIcon = false;

    /** One-time token from the ID manager, handed to the site by JobActivity. */
    public static String sOnetimeToken = "";

    /**
     * @return the app's site
     */
    public String getConnectedDomain() {
        return BuildConfig.CONNECTED_DOMAIN;
    }
}
