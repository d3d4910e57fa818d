// Stands in for the centrals connection server, the TLS server that the app asks for the address of
// a central (request 0x0D07) and that answers with the central's IPv4 and port (0x502) or a failure
// status (0x507). Loopback only; its certificate is vendor.example's (see StubTls).
package pl.bralelix.stubs;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.BindException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;

import pl.bralelix.gxcontrol.communication.Frame;
import pl.bralelix.gxcontrol.features.main.communication.ServerFrameReader;
import pl.bralelix.gxcontrol.util.HexUtils;

/**
 * Start with {@link #start(int)} (0 picks a free 4-digit port, as the app's host file holds only
 * four digits), tell it about centrals with {@link #register}, point the app at it with
 * {@link #writeHostFile(File)}, and {@link #close()} it.
 */
public final class ConnectionServerStub implements AutoCloseable {

    /** Failure statuses as the app reads them from data[5] of a 0x507 answer; ONLINE answers 0x502. */
    public enum Status {
        ONLINE(0), BUSY(1), AUTH_FAILED(3), OFFLINE(4), UNKNOWN_CENTRAL(5);

        final int wire;

        Status(int wire) {
            this.wire = wire;
        }
    }

    public static final String HOST_FILE_NAME = "satelconnecthost.txt";
    static final int CONNECT_REQUEST = 0x0D07;
    static final int CONNECTED = 0x502;
    static final int FAILED = 0x507;
    private static final int HEADER_START = 2;
    private static final int HEADER_LENGTH = 6;
    private static final int IDENTIFIER_START = 12;
    private static final int CODE_START = 20;
    private static final int FIELD_LENGTH = 8;
    private static final int BLOCK = 16;
    private static final int MAC_LENGTH = 12;

    private final SSLServerSocket serverSocket;
    private final Map<String, Central> centrals = new ConcurrentHashMap<>();
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final AtomicInteger requests = new AtomicInteger();
    private volatile boolean closed;

    private static final class Central {
        final byte[] code;
        final InetSocketAddress address;
        volatile Status status;

        Central(byte[] code, InetSocketAddress address, Status status) {
            this.code = code;
            this.address = address;
            this.status = status;
        }
    }

    private ConnectionServerStub(SSLServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        Thread acceptor = new Thread(this::acceptLoop, "connection-server-stub-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Listens on loopback; port 0 picks a free one below 10000. */
    public static ConnectionServerStub start(int port) throws IOException, GeneralSecurityException {
        SSLServerSocketFactory factory = StubTls.serverContext().getServerSocketFactory();
        InetAddress loopback = loopback();
        if (port != 0) {
            return new ConnectionServerStub((SSLServerSocket) factory.createServerSocket(port, 16, loopback));
        }
        Random random = new Random();
        BindException last = null;
        for (int attempt = 0; attempt < 200; attempt++) {
            try {
                int candidate = 2000 + random.nextInt(8000);
                return new ConnectionServerStub((SSLServerSocket) factory.createServerSocket(candidate, 16, loopback));
            } catch (BindException e) {
                last = e;
            }
        }
        throw last;
    }

    static InetAddress loopback() throws IOException {
        return InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public String getHost() {
        return serverSocket.getInetAddress().getHostAddress();
    }

    /** The line the app reads from its host file: 4-digit port, a separator, the host. */
    public String hostFileLine() {
        return String.format(Locale.ROOT, "%04d:%s", getPort(), getHost());
    }

    /** Writes satelconnecthost.txt into dir (the app's external storage directory). */
    public File writeHostFile(File dir) throws IOException {
        File file = new File(dir, HOST_FILE_NAME);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.US_ASCII)) {
            out.write(hostFileLine() + "\n");
        }
        return file;
    }

    /** Makes a central known; imeiOrMac and code as the app stores them, centralAddress an IPv4 one. */
    public void register(String imeiOrMac, String code, InetSocketAddress centralAddress, Status status) {
        byte[] codeBytes = HexUtils.toByteArray(code);
        if (codeBytes.length > FIELD_LENGTH) {
            throw new IllegalArgumentException("code longer than " + FIELD_LENGTH + " bytes");
        }
        centrals.put(identifier(imeiOrMac), new Central(Arrays.copyOf(codeBytes, FIELD_LENGTH), centralAddress, status));
    }

    public void register(CentralStub central, Status status) {
        register(central.getImeiOrMac(), central.getCode(), central.getAddress(), status);
    }

    /** E.g. BUSY then ONLINE: the app asks again on the same connection every 3 s while busy. */
    public void setStatus(String imeiOrMac, Status status) {
        Central central = centrals.get(identifier(imeiOrMac));
        if (central == null) {
            throw new IllegalArgumentException("not registered: " + imeiOrMac);
        }
        central.status = status;
    }

    /** Connect requests answered so far. */
    public int getRequestCount() {
        return requests.get();
    }

    @Override
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Socket client : clients) {
            closeQuietly(client);
        }
    }

    /** The identifier as the request carries it: IMEI + "1" or MAC + "0000", 8 bytes of hex. */
    static String identifier(String imeiOrMac) {
        return (imeiOrMac.length() > MAC_LENGTH ? imeiOrMac + "1" : imeiOrMac + "0000").toUpperCase(Locale.ROOT);
    }

    private void acceptLoop() {
        while (!closed) {
            try {
                SSLSocket client = (SSLSocket) serverSocket.accept();
                clients.add(client);
                Thread thread = new Thread(() -> serve(client), "connection-server-stub-client");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!closed) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private void serve(SSLSocket client) {
        try {
            client.setSoTimeout(60000);
            client.startHandshake();
            ServerFrameReader reader = new ServerFrameReader(client.getInputStream());
            OutputStream out = client.getOutputStream();
            while (!closed) {
                Frame request = reader.read();
                byte[] answer = answer(request.getBytes());
                if (answer == null) {
                    log("not a connect request: " + request);
                    return;
                }
                requests.incrementAndGet();
                out.write(answer);
                out.flush();
            }
        } catch (EOFException | SocketException e) {
            // the app closed the connection
        } catch (IOException e) {
            if (!closed) {
                log("client failed: " + e);
            }
        } finally {
            clients.remove(client);
            closeQuietly(client);
        }
    }

    /** The answer frame for one request frame, or null when it is no connect request. */
    byte[] answer(byte[] request) throws IOException {
        if (request.length < CODE_START + FIELD_LENGTH
                || ((request[8] & 0xFF) << 8 | (request[9] & 0xFF)) != CONNECT_REQUEST) {
            return null;
        }
        byte[] header = Arrays.copyOfRange(request, HEADER_START, HEADER_START + HEADER_LENGTH);
        String identifier = HexUtils.fromByteArray(request, IDENTIFIER_START, FIELD_LENGTH);
        byte[] code = Arrays.copyOfRange(request, CODE_START, CODE_START + FIELD_LENGTH);

        Central central = centrals.get(identifier);
        Status status;
        if (central == null) {
            status = Status.UNKNOWN_CENTRAL;
        } else if (!Arrays.equals(central.code, code)) {
            status = Status.AUTH_FAILED;
        } else {
            status = central.status;
        }
        log("request for " + identifier + ": " + status);
        if (status == Status.ONLINE) {
            byte[] data = ByteBuffer.allocate(7)
                    .put((byte) 0)
                    .put(ipv4(central.address))
                    .putShort((short) central.address.getPort())
                    .array();
            return frame(header, CONNECTED, data);
        }
        byte[] data = new byte[6];
        data[5] = (byte) status.wire;
        return frame(header, FAILED, data);
    }

    /** 2-byte length of what follows, the request's 6-byte header, 2-byte code, data; body padded to 16. */
    static byte[] frame(byte[] header, int code, byte[] data) {
        int body = header.length + 2 + data.length;
        body += (BLOCK - body % BLOCK) % BLOCK;
        return ByteBuffer.allocate(2 + body)
                .putShort((short) body)
                .put(header)
                .putShort((short) code)
                .put(data)
                .array();
    }

    private static byte[] ipv4(InetSocketAddress address) throws IOException {
        InetAddress resolved = address.isUnresolved() ? null : address.getAddress();
        if (!(resolved instanceof Inet4Address)) {
            for (InetAddress candidate : InetAddress.getAllByName(address.getHostString())) {
                if (candidate instanceof Inet4Address) {
                    resolved = candidate;
                    break;
                }
            }
        }
        if (!(resolved instanceof Inet4Address)) {
            throw new IOException("no IPv4 address for " + address);
        }
        return resolved.getAddress();
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
            // already gone
        }
    }

    private static void log(String message) {
        System.out.println("[connection-server-stub] " + message);
    }
}
