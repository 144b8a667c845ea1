// A stand-in for the app's outside servers on this machine: the throwaway CA, the server
// certificates (picked by SNI), the trust store the JVM uses for the run, and the OCSP answers.
// Everything is made anew at each start; no key material is kept in the repository.
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import javax.net.ssl.*;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.*;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.*;
import org.bouncycastle.cert.ocsp.*;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** The stand-in's certificates and OCSP responder. Uses the JDK's own crypto providers. */
final class Pki {
    static final String OCSP_URL = "http://ocsp.example/";
    /** A responder address where nothing listens. */
    static final String UNREACHABLE_OCSP_URL = "http://ocsp.example:1/";
    private static final char[] TRUST_PASSWORD = "changeit".toCharArray();
    private static final SecureRandom RANDOM = new SecureRandom();

    private final long madeAt = System.currentTimeMillis();
    private final KeyPair caKeys;
    private final KeyPair leafKeys;
    final X509Certificate ca;
    final X509Certificate main;
    final X509Certificate revoked;
    final X509Certificate unreachable;

    /** httpsHosts: the names the main (and the revoked) certificate are made for. */
    Pki(List<String> httpsHosts) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        leafKeys = generator.generateKeyPair(); // one key for the three server certificates
        ca = certificate("Stand-in Test CA", caKeys.getPublic(), null, null);
        main = certificate("app.example", leafKeys.getPublic(), httpsHosts, OCSP_URL);
        List<String> revokedNames = new ArrayList<>(httpsHosts);
        revokedNames.add(0, "revoked.example");
        revoked = certificate("revoked.example", leafKeys.getPublic(), revokedNames, OCSP_URL);
        unreachable = certificate("unreachable.example", leafKeys.getPublic(),
                List.of("unreachable.example"), UNREACHABLE_OCSP_URL);
    }

    /** Makes the CA (when dnsNames is null) or a server certificate signed by it. */
    private X509Certificate certificate(String cn, PublicKey key, List<String> dnsNames, String ocspUrl)
            throws Exception {
        boolean isCa = dnsNames == null;
        X500Name subject = new X500Name("CN=" + cn);
        X500Name issuer = isCa ? subject : new X500Name("CN=Stand-in Test CA");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, new BigInteger(63, RANDOM).add(BigInteger.ONE),
                new Date(madeAt - 86_400_000L), new Date(madeAt + 365L * 86_400_000L), subject, key);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(key));
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
        if (isCa) {
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(ca));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment));
            b.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
            GeneralName[] names = dnsNames.stream()
                    .map(n -> new GeneralName(GeneralName.dNSName, n)).toArray(GeneralName[]::new);
            b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
            b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
                    X509ObjectIdentifiers.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
        }
        X509CertificateHolder holder = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()));
        return new JcaX509CertificateConverter().getCertificate(holder);
    }

    /**
     * Makes the JVM trust the CA as a device's trust store would: writes a PKCS12 trust store
     * holding it, points the javax.net.ssl.trustStore properties at it, and makes an SSLContext
     * built from that file the default one (also for HttpsURLConnection). Returns that context.
     */
    SSLContext trustCa() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setCertificateEntry("standin-ca", ca);
        File file = File.createTempFile("standin-truststore", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, TRUST_PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(TRUST_PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        KeyStore loaded = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            loaded.load(in, TRUST_PASSWORD);
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(loaded);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        return context;
    }

    /**
     * The HTTPS server's context. It picks the certificate by the SNI name: revoked.example and the
     * hosts in revokedHosts get the revoked one, unreachable.example its own, all others the main one.
     */
    SSLContext serverContext(Set<String> revokedHosts) throws Exception {
        X509ExtendedKeyManager keyManager = new X509ExtendedKeyManager() {
            @Override
            public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
                if (!"RSA".equals(keyType)) {
                    return null;
                }
                String host = "";
                SSLSession handshake = engine.getHandshakeSession();
                if (handshake instanceof ExtendedSSLSession) {
                    for (SNIServerName name : ((ExtendedSSLSession) handshake).getRequestedServerNames()) {
                        if (name instanceof SNIHostName) {
                            host = ((SNIHostName) name).getAsciiName().toLowerCase(Locale.ROOT);
                        }
                    }
                }
                if (host.equals("revoked.example") || revokedHosts.contains(host)) {
                    return "revoked";
                }
                return host.equals("unreachable.example") ? "unreachable" : "main";
            }

            @Override
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
                return "RSA".equals(keyType) ? "main" : null;
            }

            @Override
            public String[] getServerAliases(String keyType, Principal[] issuers) {
                return "RSA".equals(keyType) ? new String[] {"main", "revoked", "unreachable"} : null;
            }

            @Override
            public X509Certificate[] getCertificateChain(String alias) {
                X509Certificate leaf = "revoked".equals(alias) ? revoked : "unreachable".equals(alias) ? unreachable : main;
                return new X509Certificate[] {leaf, ca};
            }

            @Override
            public PrivateKey getPrivateKey(String alias) {
                return leafKeys.getPrivate(); // the three server certificates share one key
            }

            // a server only: no client aliases
            @Override public String[] getClientAliases(String keyType, Principal[] issuers) { return null; }
            @Override public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) { return null; }
        };
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(new KeyManager[] {keyManager}, null, null);
        return context;
    }

    /**
     * Answers a DER OCSPRequest with a DER OCSPResponse signed by the CA: good for the server
     * certificates it issued, revoked for the revoked one, unknown for anything else.
     */
    byte[] ocspResponse(byte[] requestBytes) throws Exception {
        OCSPReq request;
        try {
            request = new OCSPReq(requestBytes);
        } catch (Exception e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
        }
        X509CertificateHolder caHolder = new JcaX509CertificateHolder(ca);
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().build();
        Set<BigInteger> issued = Set.of(main.getSerialNumber(), revoked.getSerialNumber(), unreachable.getSerialNumber());
        long now = System.currentTimeMillis();
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
        for (Req one : request.getRequestList()) {
            CertificateID id = one.getCertID();
            CertificateStatus status = new UnknownStatus();
            if (id.matchesIssuer(caHolder, digests) && issued.contains(id.getSerialNumber())) {
                status = id.getSerialNumber().equals(revoked.getSerialNumber())
                        ? new RevokedStatus(new Date(madeAt), CRLReason.keyCompromise) : CertificateStatus.GOOD;
            }
            builder.addResponse(id, status, new Date(now - 60_000L), new Date(now + 3_600_000L), null);
        }
        Extension nonce = request.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            builder.setResponseExtensions(new Extensions(nonce));
        }
        BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()),
                new X509CertificateHolder[] {caHolder}, new Date(now));
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic).getEncoded();
    }
}
