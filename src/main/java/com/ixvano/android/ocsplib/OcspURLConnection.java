package com.ixvano.android.ocsplib;

import com.ixvano.android.library.aplbasepush.util.LogUtil;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

/**
 * Wraps an HttpURLConnection and checks the server certificate with OCSP when connecting.
 */
public class OcspURLConnection {

    /** Flag value for connect(int) that skips the OCSP check. */
    private static final int FLAG_NO_CHECK = 0;

    private final HttpURLConnection mConnection;

    private boolean mUseCache = true;

    /**
     * @param connection connection to wrap
     * @throws OcspParameterException when connection is null
     */
    public OcspURLConnection(HttpURLConnection connection) throws OcspParameterException {
        if (connection == null) {
            throw new OcspParameterException("connection is null");
        }
        mConnection = connection;
    }

    /**
     * Sets whether the OCSP cache is used (default true).
     */
    public void setUseCache(boolean useCache) {
        mUseCache = useCache;
    }

    /**
     * Connects and, for https, checks the server certificate with OCSP.
     *
     * @throws SSLException when the certificate is revoked or its status cannot be confirmed
     * @throws IOException  when connecting fails
     */
    public void connect() throws IOException {
        mConnection.connect();
        if (!(mConnection instanceof HttpsURLConnection)) {
            return;
        }
        int status;
        try {
            status = OcspUtil.checkServerCertificate((HttpsURLConnection) mConnection, mUseCache);
        } catch (OcspRequestException | OcspResponseException e) {
            throw new SSLException("OCSP check failed. " + e.getMessage(), e);
        }
        if (status == CacheUtil.CACHE_STATUS_REVOKED) {
            throw new SSLException("Server certificate is revoked");
        } else if (status != CacheUtil.CACHE_STATUS_GOOD) {
            throw new SSLException("Server certificate status is unknown");
        }
    }

    /**
     * Connects; flag 0 skips the OCSP check, any other value checks as connect() does.
     */
    public void connect(int flag) throws IOException {
        LogUtil.d("[ocsp] connect flag : " + flag);
        if (flag == FLAG_NO_CHECK) {
            mConnection.connect();
        } else {
            connect();
        }
    }
}
