package pl.bralelix.gxcontrol;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetAddress;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pl.bralelix.gxcontrol.app.Gx;
import pl.bralelix.stubs.PushServer;

/**
 * Push server stand-in reached through the host file in external storage, as the app reads it,
 * and an app whose data is cleared (its database outlives a test).
 * Tests using it run with @Config(instrumentedPackages = "retrofit2") or AppTest's runner, which
 * gives them a sandbox of their own whose Retrofit is set up here as on a device: there its
 * callbacks arrive on the main thread (Retrofit tells a device from a plain JVM by the VM name,
 * once per class loader).
 */
public final class PushTestSupport {

    private PushTestSupport() {
    }

    public static PushServer start(File externalStorage) throws Exception {
        ((Gx) RuntimeEnvironment.getApplication()).clearAllData();
        String vm = System.getProperty("java.vm.name");
        // Retrofit picks its platform once, when retrofit2.Platform initializes. With this VM name
        // it picks Android's, which delivers callbacks on the main thread.
        System.setProperty("java.vm.name", "Dalvik");
        try {
            // Initializes the class now, in this sandbox's class loader, while the property is
            // set.
            Class.forName("retrofit2.Platform", true, PushTestSupport.class.getClassLoader());
        } finally {
            // Restored so nothing else in the JVM sees the changed name.
            System.setProperty("java.vm.name", vm);
        }
        PushServer server = PushServer.start();
        writeHostFile(server, externalStorage);
        return server;
    }

    /** Points the app at the server: PushConfig reads the host file at the start of every request. */
    public static void writeHostFile(PushServer server, File externalStorage) throws IOException {
        writeHostFile(server.getPort(), externalStorage);
    }

    public static void writeHostFile(int port, File externalStorage) throws IOException {
        // External storage becomes the test's folder, so each test writes its own host file.
        ShadowEnvironment.setExternalStorageDirectory(externalStorage.toPath());
        try (FileWriter w = new FileWriter(new File(Environment.getExternalStorageDirectory(), "satelnotifhost.txt"))) {
            // Uses the format PushConfig reads: the port, one separator, then the host.
            w.write(port + ":" + InetAddress.getLoopbackAddress().getHostAddress() + "\n");
        }
    }
}
