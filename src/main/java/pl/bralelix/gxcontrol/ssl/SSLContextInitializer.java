/*
 * Sets up an SSLContext to check server certificates against a keystore held by this object. It
 * can also first try the platform's default trust store. The keystore is created with the default
 * type and loaded with no stream, so it starts out empty. initContext builds an X509 trust manager
 * from it. When acceptSystemKeystore is set, that manager is wrapped in DualTrustManager, which
 * falls back to it only when the system check fails. Key managers and the random source are left
 * null for the provider to choose.
 */
package pl.bralelix.gxcontrol.ssl;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLContextInitializer {

    private final KeyStore trustedKeystore;
    private boolean acceptSystemKeystore = false;

    public SSLContextInitializer() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
        this.trustedKeystore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustedKeystore.load(null, null);
    }

    /**
     * Read only inside initContext, so it must be set before that call to take effect.
     */
    public void setAcceptSystemKeystore(boolean acceptSystemKeystore) {
        this.acceptSystemKeystore = acceptSystemKeystore;
    }

    public void initContext(SSLContext sslContext) throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException {
        X509TrustManager localManager = createLocalTrustManager();
        // Installs a single trust manager, either the local one or the dual wrapper around it.
        sslContext.init(null, new TrustManager[] { acceptSystemKeystore ? new DualTrustManager(localManager) : localManager }, null);
    }

    private X509TrustManager createLocalTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(trustedKeystore);

        // Takes the first manager the factory returns and casts it to X509TrustManager; a
        // different type would throw ClassCastException.
        return (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
    }

    private static class DualTrustManager implements X509TrustManager {

        private X509TrustManager systemTrustManager;
        private final X509TrustManager localTrustManager;

        DualTrustManager(X509TrustManager localTrustManager) throws NoSuchAlgorithmException, KeyStoreException {
            this.localTrustManager = localTrustManager;
            this.systemTrustManager = createSystemTrustManager();
        }

        private X509TrustManager createSystemTrustManager() throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory systemFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The KeyStore cast picks the init overload, and a null keystore makes the factory use
            // the platform's default trusted certificates.
            systemFactory.init((KeyStore) null);

            return (X509TrustManager) systemFactory.getTrustManagers()[0];
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                systemTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                localTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            try {
                systemTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                localTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
