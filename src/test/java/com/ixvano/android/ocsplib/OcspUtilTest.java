/*
 * Checks certificate revocation lookups end to end under Robolectric. OcspUtil.verifyUrl returns a
 * status number for a site's certificate. OcspURLConnection.connect refuses a connection whose
 * status is not good, unless it is given the flag 0. AppDriver.setUp starts the servers, and
 * StandIn.received counts the requests that reached ocsp.example, which tells a cached answer from
 * a newly fetched one.
 */
package com.ixvano.android.ocsplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ixvano.android.ocsplib.exception.OcspRequestException;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AppDriver;
import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class OcspUtilTest {

    @Before
    public void setUp() throws Exception {
        AppDriver.setUp();
        // the status cache is the process's: other tests may have filled it
        OcspUtil.init(RuntimeEnvironment.getApplication());
        // Clearing the cache after init means every test starts with no stored status.
        CacheUtil.deleteCache();
    }

    @Test
    public void verifyUrlAnswersGoodRevokedAndFailsWithoutResponder() throws Exception {
        // 0 for app.example and 1 for revoked.example, with false keeping the cache out of the
        // lookup.
        assertEquals(0, OcspUtil.verifyUrl("https://app.example/", false));
        assertEquals(1, OcspUtil.verifyUrl("https://revoked.example/", false));
        // Two lookups without the cache make exactly two requests to the responder.
        assertEquals(2, StandIn.received("ocsp.example").size());
        // No status is returned here: the call throws OcspRequestException.
        try {
            OcspUtil.verifyUrl("https://unreachable.example/", false);
            fail("no OCSP responder, yet a status");
        } catch (OcspRequestException expected) {
            // the responder of unreachable.example's certificate does not answer
        }
    }

    @Test
    public void connectChecksCertificateUnlessFlagZero() throws Exception {
        HttpURLConnection good = open("https://app.example/");
        // After the check passes, the connection is usable and serves the page.
        new OcspURLConnection(good).connect();
        try (InputStream in = good.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Top page"));
        } finally {
            good.disconnect();
        }
        // One connect makes exactly one request to the responder.
        assertEquals(1, StandIn.received("ocsp.example").size());

        for (String url : new String[] {"https://revoked.example/", "https://unreachable.example/"}) {
            HttpURLConnection bad = open(url);
            try {
                // Both the revoked certificate and one whose status cannot be fetched make connect
                // throw SSLException.
                new OcspURLConnection(bad).connect();
                fail("connected to " + url);
            } catch (SSLException expected) {
                // revoked, or its status cannot be confirmed
            } finally {
                bad.disconnect();
            }
        }

        // Clearing the recorded requests means the counts below cover only the unchecked
        // connection.
        StandIn.clear();
        HttpURLConnection unchecked = open("https://revoked.example/");
        // With flag 0 no request reaches ocsp.example, yet the site itself answers 200.
        new OcspURLConnection(unchecked).connect(0);
        assertEquals(200, unchecked.getResponseCode());
        unchecked.disconnect();
        assertEquals(1, StandIn.received("revoked.example").size());
        assertEquals(0, StandIn.received("ocsp.example").size());
    }

    @Test
    public void cachedStatusAnswersWithoutNewRequest() throws Exception {
        // With true, the second lookup is answered from the cache, so the request count stays at
        // 1.
        assertEquals(0, OcspUtil.verifyUrl("https://app.example/", true));
        assertEquals(1, StandIn.received("ocsp.example").size());
        assertEquals(0, OcspUtil.verifyUrl("https://app.example/", true));
        assertEquals(1, StandIn.received("ocsp.example").size());
        // without the cache the responder is asked again
        assertEquals(0, OcspUtil.verifyUrl("https://app.example/", false));
        assertEquals(2, StandIn.received("ocsp.example").size());
        // a revoked status is kept as well
        assertEquals(1, OcspUtil.verifyUrl("https://revoked.example/", true));
        assertEquals(1, OcspUtil.verifyUrl("https://revoked.example/", true));
        assertEquals(3, StandIn.received("ocsp.example").size());
    }

    /**
     * The ten-second timeouts make a stuck connection fail the test instead of hanging it.
     */
    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        return connection;
    }
}
