/*
 * Robolectric tests that run each push-client job (find, register, unregister, activation) against
 * a PushServer started for each test. writeHostFile puts that server's address into a temporary
 * folder. Each job starts when it is constructed and reports asynchronously to the shared
 * Callbacks. The test blocks in Callbacks.await until a callback arrives, then compares its
 * recorded text. Where it matters, it also checks what the server stored for this device's
 * Firebase token. Firebase is initialised with dummy options once per process, so
 * FirebaseMessaging can give a token.
 */
package pl.bralelix.push_client_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static pl.bralelix.gxcontrol.app.AppTest.waitFor;

import android.content.Context;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pl.bralelix.gxcontrol.PushTestSupport;
import pl.bralelix.push_client_android.at.PushServerActivationAT;
import pl.bralelix.push_client_android.at.PushServerFindAT;
import pl.bralelix.push_client_android.at.PushServerRegistrationAT;
import pl.bralelix.push_client_android.at.PushServerUnregistrationAT;
import pl.bralelix.push_client_android.handler.ActivationPushHandler;
import pl.bralelix.push_client_android.handler.FindPushHandler;
import pl.bralelix.push_client_android.handler.RegisterPushHandler;
import pl.bralelix.push_client_android.handler.UnregisterPushHandler;
import pl.bralelix.stubs.PushServer;
import pl.bralelix.stubs.StubTls;

/**
 * Each job of the push client through its at/ class against the push server stand-in, which
 * PushConfig finds through satelnotifhost.txt in external storage.
 */
@RunWith(RobolectricTestRunner.class)
public class PushServerATTest {

    /**
     * The same value goes to centralConnected and to every job built for that central.
     */
    private static final String ID = "0123456789ABCDEF";

    /**
     * The loopback address as text, such as 127.0.0.1. The find test expects it back as the
     * central's IP.
     */
    private static final String LOOPBACK = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * A fresh folder for each test, passed to writeHostFile as the external-storage root.
     */
    @Rule
    public TemporaryFolder externalStorage = new TemporaryFolder();

    private PushServer server;

    private Context context;

    private final Callbacks callbacks = new Callbacks();

    @Before
    public void setUp() throws Exception {
        server = PushServer.start();
        PushTestSupport.writeHostFile(server, externalStorage.getRoot());
        context = RuntimeEnvironment.getApplication();
        // FirebaseApp is process-wide and can already exist from an earlier test. Initialising the
        // default app a second time would throw an IllegalStateException.
        if (FirebaseApp.getApps(context).isEmpty()) {
            FirebaseApp.initializeApp(context, new FirebaseOptions.Builder()
                    .setApplicationId("1:1:android:1").setApiKey("key").setProjectId("test").build());
        }
    }

    @Test
    public void findReportsTheCentralsPushState() throws Exception {
        // The central is connected with push enabled and the loopback IP, and find must report
        // both.
        server.centralConnected("3569380356438091", ID, "GX", true, LOOPBACK);

        new PushServerFindAT(context, "3569380356438091", ID, callbacks, "GX");

        assertEquals("PushFindSuccess true " + LOOPBACK, callbacks.await());
    }

    @Test
    public void registerStoresTheDeviceWithItsEventTypes() throws Exception {
        server.centralConnected("0A1B2C3D4E5F0000", ID, "GX", true, LOOPBACK);

        new PushServerRegistrationAT(context, "0A1B2C3D4E5F0000", ID, callbacks, "1001001", "GX");

        assertEquals("PushRegisterSuccess 0A1B2C3D4E5F0000", callbacks.await());
        // The event types were sent as "1001001". Positions 1, 4 and 7, counted from 1, hold a 1,
        // and the server keeps exactly those numbers.
        JsonArray eventTypes = server.registration("0A1B2C3D4E5F0000", token()).getAsJsonArray("eventTypes");
        assertEquals("[1,4,7]", eventTypes.toString());
    }

    @Test
    public void registerForACentralWithPushDisabledIsReportedDisabled() throws Exception {
        // Push is disabled for this central, so registration must be reported disabled and nothing
        // stored for the token.
        server.centralConnected("3520990017614821", ID, "GX", false, LOOPBACK);

        new PushServerRegistrationAT(context, "3520990017614821", ID, callbacks, "1000000", "GX");

        assertEquals("PushRegisterDisabled 3520990017614821", callbacks.await());
        assertNull(server.registration("3520990017614821", token()));
    }

    @Test
    public void unregisterRemovesTheDevice() throws Exception {
        server.centralConnected("0011223344550000", ID, "GX", true, LOOPBACK);
        // Registers first and awaits the answer, so the unregistration runs against an existing
        // record. The await also arms a new latch for the next callback.
        new PushServerRegistrationAT(context, "0011223344550000", ID, callbacks, "0000001", "GX");
        assertEquals("PushRegisterSuccess 0011223344550000", callbacks.await());

        new PushServerUnregistrationAT(context, "0011223344550000", ID, callbacks, "GX");

        assertEquals("PushUnregisterSuccess 0011223344550000", callbacks.await());
        assertNull(server.registration("0011223344550000", token()));
    }

    @Test
    public void unregisterAnsweredWithAServerErrorIsReportedFailed() throws Exception {
        // Port 0 takes any free port. Every request gets status 500, and the length -1 means no
        // response body.
        HttpsServer failing = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // HttpsServer serves TLS only with a configurator, and StubTls gives the server-side
        // SSLContext.
        failing.setHttpsConfigurator(new HttpsConfigurator(StubTls.serverContext()));
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        // Overwrites the host file written in setUp, so the job goes to this failing server
        // instead of PushServer.
        PushTestSupport.writeHostFile(failing.getAddress().getPort(), externalStorage.getRoot());
        try {
            new PushServerUnregistrationAT(context, "0011223344550000", ID, callbacks, "GX");

            assertEquals("PushUnregisterFail 0011223344550000", callbacks.await());
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void activationObtainsAnAuthorizationKeyForThisDevice() throws Exception {
        new PushServerActivationAT(context, "000000000000000", "0000000000000000", callbacks, "GX");

        String result = callbacks.await();
        assertNotNull(result);
        // The callback text is "onTokenObtained " plus the key. Stripping the prefix leaves the
        // authorization key, which the server must map back to this device's token.
        String authorizationKey = result.replace("onTokenObtained ", "");
        assertEquals(token(), server.autoDiscoveryDevice(authorizationKey));
    }

    /**
     * getResult reads the Task without waiting and throws if the Task has not completed.
     */
    private static String token() {
        return FirebaseMessaging.getInstance().getToken().getResult();
    }

    /** Records the first callback of each job; callbacks come on executor or OkHttp threads. */
    private static class Callbacks implements FindPushHandler, RegisterPushHandler,
            UnregisterPushHandler, ActivationPushHandler {

        /**
         * Not final: await swaps in a new latch after each result, so one Callbacks serves several
         * jobs in turn.
         */
        private CountDownLatch latch = new CountDownLatch(1);

        /**
         * Volatile because a callback thread writes it and the test thread reads it in await.
         */
        private volatile String result;

        String await() {
            // Waits until a callback has counted the latch down, then takes the result and arms a
            // fresh latch. result is not cleared, but a later await still waits for the new latch.
            waitFor(() -> latch.getCount() == 0);
            String r = result;
            latch = new CountDownLatch(1);
            return r;
        }

        /**
         * result is written before the count-down. So when await sees the count reach 0, it reads
         * this callback's text.
         */
        private void called(String r) {
            result = r;
            latch.countDown();
        }

        /**
         * Each callback becomes its name followed by its arguments, separated by spaces. These are
         * the strings the tests compare.
         */
        @Override public void PushFindSuccess(boolean pushEnabled, String ip) { called("PushFindSuccess " + pushEnabled + " " + ip); }
        @Override public void PushFindFail() { called("PushFindFail"); }
        @Override public void PushFindWrongCentralType(String centralType) { called("PushFindWrongCentralType " + centralType); }
        @Override public void PushFindUnexpectedFail() { called("PushFindUnexpectedFail"); }
        @Override public void PushRegisterSuccess(String key) { called("PushRegisterSuccess " + key); }
        @Override public void PushRegisterFail(String key) { called("PushRegisterFail " + key); }
        @Override public void PushRegisterDisabled(String key) { called("PushRegisterDisabled " + key); }
        @Override public void PushRegisterWrongCentralType(String key) { called("PushRegisterWrongCentralType " + key); }
        @Override public void PushRegisterUnexpectedFail(String key) { called("PushRegisterUnexpectedFail " + key); }
        @Override public void PushUnregisterSuccess(String key) { called("PushUnregisterSuccess " + key); }
        @Override public void PushUnregisterFail(String key) { called("PushUnregisterFail " + key); }
        @Override public void onTokenObtained(String token) { called("onTokenObtained " + token); }
        @Override public void onTokenFailed() { called("onTokenFailed"); }
        @Override public void notSupported() { called("notSupported"); }
    }
}
