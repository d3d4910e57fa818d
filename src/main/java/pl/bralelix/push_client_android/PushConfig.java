package pl.bralelix.push_client_android;

import android.os.Environment;

import com.google.gson.JsonElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import okhttp3.HttpUrl;

/**
 * Settings of the push client shared by all requests to the push server.
 *
 * The push server's address can be changed with a one-line file satelnotifhost.txt in the
 * external storage directory, written like the connection server's host file: the port, one
 * separator character, the host (e.g. "8443:push.test.example").
 */
public class PushConfig {

    public static final String TAG = "PushClient";

    public enum CentralType {
        GX
    }

    private static final String HOST_FILE = "satelnotifhost.txt";

    private static final String DEFAULT_HOST = "push.vendor.example";

    private static final int DEFAULT_PORT = 443;

    public static CentralType centralType = CentralType.GX;

    public static String platform = "android";

    public static boolean testChannel = false;

    public static JsonElement zonesAccess;

    public static String clientVersion;

    public static String bralelixControlVersion;

    public static String NOTIF_HOST = DEFAULT_HOST;

    public static int NOTIF_SERVER_TIMEOUT = 10000;

    public static boolean customHost = false;

    private static int notifPort = DEFAULT_PORT;

    private static String gcmSenderId;

    /**
     * Returns the base URL of the push server on the given host, ending in '/'.
     *
     * @param host bare host name, also the host of a redirect's location
     */
    public static HttpUrl buildNotifUrl(String host) {
        // Only scheme, host and port are set, so the path is '/' and relative request paths
        // resolve under it.
        return new HttpUrl.Builder()
                .scheme("https")
                .host(host)
                .port(notifPort)
                .build();
    }

    /**
     * Every request to the push server starts by setting the central type, so the host file is
     * read here, as the connection server's host file is read for every connection.
     */
    public static void setCentralType(CentralType centralType) {
        PushConfig.centralType = centralType;
        readHostFile();
    }

    public static void setGCM_SENDER_ID(String gcmSenderId) {
        PushConfig.gcmSenderId = gcmSenderId;
    }

    private static void readHostFile() {
        // Defaults come back first, so a missing, unreadable or malformed file points the app at
        // the default server.
        NOTIF_HOST = DEFAULT_HOST;
        notifPort = DEFAULT_PORT;
        customHost = false;
        String line;
        File file = new File(Environment.getExternalStorageDirectory(), HOST_FILE);
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(file))) {
            line = bufferedReader.readLine();
        } catch (IOException e) {
            return;
        }
        if (line == null) {
            return;
        }
        line = line.trim();

        // line format: port digits, one separator character, host
        int separator = 0;
        // Counts the leading digits. The character after them is the separator, whatever it is:
        // "8443:push.test.example" gives port 8443 and host "push.test.example".
        while (separator < line.length() && Character.isDigit(line.charAt(separator))) {
            separator++;
        }
        // No leading digits, or nothing after the separator, leaves the defaults in place.
        if (separator == 0 || separator + 1 >= line.length()) {
            return;
        }
        int port = Integer.parseInt(line.substring(0, separator));
        String host = line.substring(separator + 1);

        // customHost is set only when the file names a host or port other than the defaults.
        if (!host.equals(DEFAULT_HOST) || port != DEFAULT_PORT) {
            NOTIF_HOST = host;
            notifPort = port;
            customHost = true;
        }
    }
}
