package com.ixvano.android.ocsplib;

import android.content.Context;

import com.ixvano.android.library.aplbasepush.util.LogUtil;
import com.ixvano.android.ocsplib.exception.OcspParameterException;
import com.ixvano.android.ocsplib.exception.OcspRequestException;
import com.ixvano.android.ocsplib.exception.OcspResponseException;

import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.CertException;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks the revocation status of server certificates with OCSP.
 */
public class OcspUtil {

    /** Name of the cache folder under the app's cache dir. */
    private static final String CACHE_DIR_NAME = "ocsp";

    /** Redirects followed when posting to the OCSP responder. */
    private static final int MAX_REDIRECTS = 3;

    private static volatile int sConnectTimeout = 30000;
    private static volatile int sReadTimeout = 30000;

    private OcspUtil() {
    }

    /**
     * Sets up the OCSP cache folder under the app's cache dir.
     *
     * @param context context
     * @throws OcspParameterException when context is null
     */
    public static void init(Context context) throws OcspParameterException {
        if (context == null) {
            throw new OcspParameterException("context is null");
        }
        File cacheDir = new File(context.getCacheDir(), CACHE_DIR_NAME);
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            LogUtil.w("Failed to create OCSP cache dir. " + cacheDir);
        }
        CacheUtil.init(cacheDir);
    }

    /**
     * Sets the connect timeout (ms) of the connections made by this library.
     */
    public static void setConnectTimeout(int timeout) {
        sConnectTimeout = timeout;
    }

    /**
     * Sets the read timeout (ms) of the connections made by this library.
     */
    public static void setReadTimeout(int timeout) {
        sReadTimeout = timeout;
    }

    /**
     * Connects to the URL and checks the OCSP status of its server certificate.
     *
     * @param url      URL to check
     * @param useCache true to use the OCSP cache
     * @return 0: good (or not https), 1: revoked or rejected by the TLS handshake, 2: unknown
     * @throws OcspRequestException  when the URL or the OCSP responder cannot be reached
     * @throws OcspResponseException when the OCSP response is not valid
     */
    public static int verifyUrl(String url, boolean useCache)
            throws OcspRequestException, OcspResponseException {
        URLConnection connection = null;
        try {
            connection = new URL(url).openConnection();
            connection.setConnectTimeout(sConnectTimeout);
            connection.setReadTimeout(sReadTimeout);
            connection.connect();
            if (!(connection instanceof HttpsURLConnection)) {
                return CacheUtil.CACHE_STATUS_GOOD;
            }
            return checkServerCertificate((HttpsURLConnection) connection, useCache);
        } catch (SSLHandshakeException e) {
            LogUtil.d("TLS handshake failed. " + e.getMessage());
            return CacheUtil.CACHE_STATUS_REVOKED;
        } catch (IOException e) {
            throw new OcspRequestException("Failed to connect to " + url, e);
        } finally {
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
        }
    }

    /**
     * Checks the OCSP status of the server certificate of a connected https connection.
     *
     * @return CacheUtil.CACHE_STATUS_GOOD, CACHE_STATUS_REVOKED or CACHE_STATUS_NONE
     */
    static int checkServerCertificate(HttpsURLConnection connection, boolean useCache)
            throws SSLPeerUnverifiedException, OcspRequestException, OcspResponseException {
        Certificate[] chain = connection.getServerCertificates();
        X509Certificate leaf = (X509Certificate) chain[0];

        boolean cacheEnabled = useCache && CacheUtil.isInitialized();
        String cacheKey = null;
        if (cacheEnabled) {
            cacheKey = CacheUtil.generateCacheKey(leaf);
            int cached = CacheUtil.verifyCertFromCache(cacheKey);
            if (cached == CacheUtil.CACHE_STATUS_GOOD || cached == CacheUtil.CACHE_STATUS_REVOKED) {
                return cached;
            }
        }

        X509Certificate issuer = findIssuer(leaf, chain);
        CertificateID certId;
        byte[] request;
        try {
            certId = new CertificateID(
                    new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
                    new JcaX509CertificateHolder(issuer), leaf.getSerialNumber());
            request = new OCSPReqBuilder().addRequest(certId).build().getEncoded();
        } catch (OperatorCreationException | CertificateEncodingException | OCSPException
                | IOException e) {
            throw new OcspRequestException("Failed to build OCSP request", e);
        }

        SingleResp single = parseResponse(post(getOcspUrl(leaf), request), certId, issuer);
        CertificateStatus certStatus = single.getCertStatus();
        int status;
        if (certStatus == CertificateStatus.GOOD) {
            status = CacheUtil.CACHE_STATUS_GOOD;
        } else if (certStatus instanceof RevokedStatus) {
            status = CacheUtil.CACHE_STATUS_REVOKED;
        } else {
            status = CacheUtil.CACHE_STATUS_NONE;
        }
        LogUtil.d("OCSP status : " + status);

        if (cacheEnabled) {
            CacheUtil.createCache(cacheKey, status, single.getThisUpdate(), single.getNextUpdate());
        }
        return status;
    }

    /**
     * Returns the certificate whose subject is the leaf's issuer, from the presented chain or
     * else from the platform's trusted issuers.
     */
    private static X509Certificate findIssuer(X509Certificate leaf, Certificate[] chain)
            throws OcspRequestException {
        for (Certificate cert : chain) {
            if (cert instanceof X509Certificate && isIssuerOf((X509Certificate) cert, leaf)) {
                return (X509Certificate) cert;
            }
        }
        try {
            TrustManagerFactory tmf =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init((KeyStore) null);
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    for (X509Certificate cert : ((X509TrustManager) tm).getAcceptedIssuers()) {
                        if (isIssuerOf(cert, leaf)) {
                            return cert;
                        }
                    }
                }
            }
        } catch (GeneralSecurityException e) {
            throw new OcspRequestException("Failed to load trusted issuers", e);
        }
        throw new OcspRequestException("Issuer certificate not found. " + leaf.getIssuerX500Principal());
    }

    private static boolean isIssuerOf(X509Certificate issuer, X509Certificate cert) {
        return issuer.getSubjectX500Principal().equals(cert.getIssuerX500Principal());
    }

    /**
     * Returns the OCSP responder URL from the certificate's Authority Information Access.
     */
    private static String getOcspUrl(X509Certificate cert) throws OcspRequestException {
        AuthorityInformationAccess aia;
        try {
            aia = AuthorityInformationAccess.fromExtensions(
                    new JcaX509CertificateHolder(cert).getExtensions());
        } catch (CertificateEncodingException | IllegalArgumentException e) {
            throw new OcspRequestException("Failed to read Authority Information Access", e);
        }
        if (aia != null) {
            for (AccessDescription ad : aia.getAccessDescriptions()) {
                GeneralName location = ad.getAccessLocation();
                if (AccessDescription.id_ad_ocsp.equals(ad.getAccessMethod())
                        && location.getTagNo() == GeneralName.uniformResourceIdentifier) {
                    return location.getName().toString();
                }
            }
        }
        throw new OcspRequestException("No OCSP URL in the certificate");
    }

    /**
     * Posts the OCSP request over a plain socket and returns the response body, following
     * redirects.
     */
    private static byte[] post(String ocspUrl, byte[] request)
            throws OcspRequestException, OcspResponseException {
        URL url;
        try {
            url = new URL(ocspUrl);
        } catch (MalformedURLException e) {
            throw new OcspRequestException("Invalid OCSP URL " + ocspUrl, e);
        }
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            LogUtil.d("OCSP request to " + url);
            HttpResponseParser response;
            try (Socket socket = new Socket()) {
                int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                socket.connect(new InetSocketAddress(url.getHost(), port), sConnectTimeout);
                socket.setSoTimeout(sReadTimeout);
                String path = url.getFile().isEmpty() ? "/" : url.getFile();
                String header = "POST " + path + " HTTP/1.1\r\n"
                        + "Host: " + url.getAuthority() + "\r\n"
                        + "Content-Type: application/ocsp-request\r\n"
                        + "Content-Length: " + request.length + "\r\n"
                        + "Connection: close\r\n\r\n";
                OutputStream out = socket.getOutputStream();
                out.write(header.getBytes(StandardCharsets.US_ASCII));
                out.write(request);
                out.flush();
                response = new HttpResponseParser(new DataInputStream(socket.getInputStream()));
            } catch (IOException | IllegalArgumentException e) {
                throw new OcspRequestException("Failed to connect to OCSP responder " + url, e);
            }

            int code = response.getResponseCode();
            String location = response.getRedirectURL();
            if (code >= 300 && code < 400 && location != null) {
                try {
                    url = new URL(url, location);
                } catch (MalformedURLException e) {
                    throw new OcspResponseException("Invalid redirect URL " + location, e);
                }
                continue;
            }
            if (code != HttpURLConnection.HTTP_OK || response.getContentBytes().length == 0) {
                throw new OcspResponseException("Invalid HTTP response from OCSP responder: "
                        + response.getResponseCodeString());
            }
            return response.getContentBytes();
        }
        throw new OcspResponseException("Too many redirects from OCSP responder");
    }

    /**
     * Parses the OCSP response, verifies its signature and returns the answer for certId.
     */
    private static SingleResp parseResponse(byte[] body, CertificateID certId,
            X509Certificate issuer) throws OcspResponseException {
        BasicOCSPResp basic;
        try {
            OCSPResp response = new OCSPResp(body);
            if (response.getStatus() != OCSPResp.SUCCESSFUL) {
                throw new OcspResponseException("OCSP response status : " + response.getStatus());
            }
            Object responseObject = response.getResponseObject();
            if (!(responseObject instanceof BasicOCSPResp)) {
                throw new OcspResponseException("Not a basic OCSP response");
            }
            basic = (BasicOCSPResp) responseObject;
        } catch (IOException | OCSPException e) {
            throw new OcspResponseException("Malformed OCSP response", e);
        }

        if (!isSignatureValid(basic, issuer)) {
            throw new OcspResponseException("Invalid OCSP response signature");
        }
        for (SingleResp single : basic.getResponses()) {
            if (certId.equals(single.getCertID())) {
                return single;
            }
        }
        throw new OcspResponseException("No OCSP answer for the certificate");
    }

    /**
     * True when the response is signed by the issuer, or by an embedded OCSP signing
     * certificate that the issuer signed.
     */
    private static boolean isSignatureValid(BasicOCSPResp basic, X509Certificate issuer)
            throws OcspResponseException {
        try {
            JcaContentVerifierProviderBuilder builder = new JcaContentVerifierProviderBuilder();
            ContentVerifierProvider issuerVerifier = builder.build(issuer.getPublicKey());
            if (isSignedBy(basic, issuerVerifier)) {
                return true;
            }
            for (X509CertificateHolder responder : basic.getCerts()) {
                ExtendedKeyUsage eku = ExtendedKeyUsage.fromExtensions(responder.getExtensions());
                if (eku != null && eku.hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning)
                        && isSignedBy(responder, issuerVerifier)
                        && isSignedBy(basic, builder.build(responder))) {
                    return true;
                }
            }
            return false;
        } catch (OperatorCreationException | CertificateException e) {
            throw new OcspResponseException("Failed to verify OCSP response signature", e);
        }
    }

    // A key that does not fit the signature algorithm makes BouncyCastle throw; that is a
    // failed verification, not an error.
    private static boolean isSignedBy(BasicOCSPResp basic, ContentVerifierProvider verifier) {
        try {
            return basic.isSignatureValid(verifier);
        } catch (OCSPException e) {
            return false;
        }
    }

    private static boolean isSignedBy(X509CertificateHolder cert, ContentVerifierProvider verifier) {
        try {
            return cert.isSignatureValid(verifier);
        } catch (CertException e) {
            return false;
        }
    }
}
