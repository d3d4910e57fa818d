// Stands in for the TLS set-up around the centrals connection server: the server's certificate
// for vendor.example (PKCS12 keystore stubs/certs/vendor.example.p12, password changeit) and, for
// the app running on a JVM, a trust store holding that certificate plus a hostname verifier that
// checks the certificate's names (a plain JVM's default verifier refuses every host). The trust
// store also holds the store page's certificate (see StorePage).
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

    /** Relative to the project root, where the tests run. */
    private static final String KEYSTORE = "stubs/certs/vendor.example.p12";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private static File trustStore;

    private StubTls() {
    }

    static KeyStore loadKeystore(String path) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, PASSWORD);
        }
        return keyStore;
    }

    /**
     * The store page's keystore (see StorePage), made with keytool for the store's host on first
     * need and kept in target/, so every stand-in and test of a run trusts the same certificate.
     */
    static synchronized KeyStore storeKeystore() throws IOException, GeneralSecurityException {
        File file = new File("target/stub-store-page.p12");
        if (!file.exists()) {
            String host = StorePage.storeHost();
            file.getParentFile().mkdirs();
            try {
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "store", "-keyalg", "EC", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                        "-validity", "3650", "-storetype", "PKCS12", "-keystore", file.getPath(),
                        "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD)).inheritIO().start();
                if (keytool.waitFor() != 0) {
                    throw new IOException("keytool failed");
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }
        return loadKeystore(file.getPath());
    }

    /** A server-side context presenting the keystore's key and certificate. */
    public static SSLContext serverContext() throws IOException, GeneralSecurityException {
        return serverContext(loadKeystore(KEYSTORE));
    }

    /**
     * A server-side context presenting a keystore's key and certificate. The JVM trusts the
     * stand-ins first: its TLS may keep the trust it finds at its first use.
     */
    static SSLContext serverContext(KeyStore keyStore) throws IOException, GeneralSecurityException {
        trustStubCertificate();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD);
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
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            for (KeyStore source : new KeyStore[] {loadKeystore(KEYSTORE), storeKeystore()}) {
                for (String alias : Collections.list(source.aliases())) {
                    Certificate certificate = source.getCertificate(alias);
                    if (certificate != null) {
                        trusted.setCertificateEntry(alias, certificate);
                    }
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
