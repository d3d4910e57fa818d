// Stands in for the TLS set-up around the centrals connection server: the server's certificate
// for vendor.example (PKCS12 keystore stubs/certs/vendor.example.p12, password changeit) and, for
// the app running on a JVM, a trust store holding that certificate plus a hostname verifier that
// checks the certificate's names (a plain JVM's default verifier refuses every host).
package pl.bralelix.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

public final class StubTls {

    /** The keystore path can be moved with -Dstubs.keystore=...; relative paths start at the project root. */
    public static final String KEYSTORE_PROPERTY = "stubs.keystore";
    public static final String DEFAULT_KEYSTORE = "stubs/certs/vendor.example.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static File trustStore;

    private StubTls() {
    }

    public static File keystoreFile() {
        return new File(System.getProperty(KEYSTORE_PROPERTY, DEFAULT_KEYSTORE));
    }

    static KeyStore loadKeystore() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystoreFile())) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    /** A server-side context presenting the keystore's key and certificate. */
    static SSLContext serverContext() throws IOException, GeneralSecurityException {
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(loadKeystore(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Makes this JVM trust the stand-in certificate: writes a trust store file holding it as a
     * trusted entry, points javax.net.ssl.trustStore(-Password, -Type) at it and installs a
     * hostname verifier that checks the peer certificate's names. Call it before the app's first
     * TLS use (its socket factory is a singleton built once). Returns the trust store file.
     */
    public static synchronized File trustStubCertificate() throws IOException, GeneralSecurityException {
        if (trustStore == null) {
            KeyStore source = loadKeystore();
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            for (String alias : Collections.list(source.aliases())) {
                Certificate certificate = source.getCertificate(alias);
                if (certificate != null) {
                    trusted.setCertificateEntry(alias, certificate);
                }
            }
            File file = File.createTempFile("stub-truststore", ".p12");
            file.deleteOnExit();
            try (OutputStream out = new FileOutputStream(file)) {
                trusted.store(out, PASSWORD);
            }
            trustStore = file;
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        HttpsURLConnection.setDefaultHostnameVerifier(new CertificateNameVerifier());
        return trustStore;
    }

    /**
     * Also trusts the certificates of another stand-in's keystore: writes a new trust store file
     * holding them and the ones trusted so far, and points javax.net.ssl.trustStore at it.
     */
    public static synchronized void trust(KeyStore source) throws IOException, GeneralSecurityException {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(trustStubCertificate())) {
            trusted.load(in, PASSWORD);
        }
        for (String alias : Collections.list(source.aliases())) {
            trusted.setCertificateEntry("extra-" + alias, source.getCertificate(alias));
        }
        File file = File.createTempFile("stub-truststore", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            trusted.store(out, PASSWORD);
        }
        trustStore = file;
        trustStubCertificate();
    }

    /** Accepts a host only when the peer certificate names it (DNS or IP SAN; the CN when there is no DNS SAN). */
    public static final class CertificateNameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String host, SSLSession session) {
            try {
                Certificate[] chain = session.getPeerCertificates();
                return chain.length > 0 && chain[0] instanceof X509Certificate
                        && names(host, (X509Certificate) chain[0]);
            } catch (SSLPeerUnverifiedException | CertificateParsingException e) {
                return false;
            }
        }

        static boolean names(String host, X509Certificate certificate) throws CertificateParsingException {
            String wanted = host.toLowerCase(Locale.ROOT);
            boolean ipLiteral = wanted.contains(":") || wanted.matches("[0-9.]+");
            boolean anyDnsName = false;
            Collection<List<?>> alternativeNames = certificate.getSubjectAlternativeNames();
            if (alternativeNames != null) {
                for (List<?> entry : alternativeNames) {
                    int type = (Integer) entry.get(0);
                    String value = String.valueOf(entry.get(1)).toLowerCase(Locale.ROOT);
                    if (type == 2) {
                        anyDnsName = true;
                        if (!ipLiteral && dnsNameMatches(wanted, value)) {
                            return true;
                        }
                    } else if (type == 7 && ipLiteral && wanted.equals(value)) {
                        return true;
                    }
                }
            }
            if (anyDnsName || ipLiteral) {
                return false;
            }
            try {
                for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName()).getRdns()) {
                    if ("CN".equalsIgnoreCase(rdn.getType())
                            && dnsNameMatches(wanted, String.valueOf(rdn.getValue()).toLowerCase(Locale.ROOT))) {
                        return true;
                    }
                }
            } catch (InvalidNameException e) {
                return false;
            }
            return false;
        }

        /** Exact match, or "*.domain" matching exactly one leftmost label. */
        private static boolean dnsNameMatches(String host, String pattern) {
            if (host.equals(pattern)) {
                return true;
            }
            if (!pattern.startsWith("*.")) {
                return false;
            }
            int dot = host.indexOf('.');
            return dot > 0 && host.substring(dot).equals(pattern.substring(1));
        }
    }
}
