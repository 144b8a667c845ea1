package com.ixvano.android.djobsw.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    private Application app;

    @Before
    public void setUp() {
        AppDriver.setUp();
        StandIn.reset();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void firstStartFetchesInitJsonAndReachesTermsWithPolicyPage() {
        AppDriver.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

        Activity terms = AppDriver.follow(10000);

        assertTrue(terms instanceof TermsOfUseActivity);
        assertTrue(AppDriver.runUntil(10000, () -> AppDriver.loadedUrl(terms) != null));
        assertEquals("https://policy.example/application-privacy-policy", AppDriver.loadedUrl(terms));
        assertEquals(1, StandIn.received("app.example").size());
    }
}
