/*
 * Builds one TLS SSLContext, set up by SSLContextInitializer with the system keystore accepted.
 * Its socket factory is shared through a lazily created singleton.
 */
package pl.bralelix.gxcontrol.communication;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import pl.bralelix.gxcontrol.ssl.SSLContextInitializer;

/**
 * One TLS socket factory for the app, trusting the platform's certificates.
 */
public class SSLSocketFactoryProvider {

    private static SSLSocketFactoryProvider instance;

    private final SSLSocketFactory socketFactory;

    private SSLSocketFactoryProvider() throws GeneralSecurityException, IOException {
        SSLContextInitializer initializer = new SSLContextInitializer();
        // This has to be set before initContext reads the initializer's settings.
        initializer.setAcceptSystemKeystore(true);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        initializer.initContext(sslContext);
        socketFactory = sslContext.getSocketFactory();
    }

    /**
     * Synchronized so two threads can't build two providers. If the constructor throws, instance
     * stays null and the next call tries again.
     */
    public static synchronized SSLSocketFactoryProvider getInstance() throws GeneralSecurityException, IOException {
        if (instance == null) {
            instance = new SSLSocketFactoryProvider();
        }
        return instance;
    }

    public SSLSocketFactory getSocketFactory() {
        return socketFactory;
    }
}
