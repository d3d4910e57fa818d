// Stands in for an alarm central (the device the app talks to after the connection server gave its
// address): plain TCP on loopback, the app's AES-XOR authorisation and encrypted CentralFrames, and
// a small in-memory state (loaded from a JSON data file, default stubs/servers/central-stub.json)
// that the commands read and change. Every answer is computed from that state and the request.
package pl.bralelix.stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import com.google.gson.Gson;

import pl.bralelix.gxcontrol.communication.EncodedFrameReaderDecorator;
import pl.bralelix.gxcontrol.communication.EncodedFrameWriterDecorator;
import pl.bralelix.gxcontrol.communication.FrameReader;
import pl.bralelix.gxcontrol.communication.FrameWriter;
import pl.bralelix.gxcontrol.cryptography.AesXorCryptographer;
import pl.bralelix.gxcontrol.cryptography.Cryptographer;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommandEnum;
import pl.bralelix.gxcontrol.features.central.communication.CentralFrame;
import pl.bralelix.gxcontrol.features.central.communication.CentralFrameBuilder;
import pl.bralelix.gxcontrol.features.central.communication.CentralFrameReader;
import pl.bralelix.gxcontrol.features.central.model.Protocol;
import pl.bralelix.gxcontrol.util.HexUtils;

/**
 * Start with {@link #start(int)} or {@link #start(int, File)} (port 0: any free port), read
 * {@link #getAddress()}, {@link #close()} it. Tests can {@link #dropConnection()}, go
 * {@link #setSilent silent}, {@link #addEvent add events}, violate inputs and raise troubles; each
 * state change is pushed to the app as a SYSTEM_STATE frame. Layout: 32 inputs, 16 outputs,
 * troubles 0..79 (the app reads 32..79), 4096 event slots.
 */
public final class CentralStub implements AutoCloseable {

    public static final String DATA_PROPERTY = "stubs.central.data";
    public static final String DEFAULT_DATA = "stubs/servers/central-stub.json";
    static final long FIRST_FRAME_DELAY_MS = 500;

    private static final int INPUTS = 32;
    private static final int OUTPUTS = 16;
    private static final int USERS = 8;
    private static final int TROUBLE_BYTES = 10;
    private static final int TROUBLES = TROUBLE_BYTES * 8;
    private static final int EVENT_SLOTS = 4096;
    private static final int NAME_BYTES = 32;
    private static final int UNIT_BYTES = 8;
    private static final int TROUBLE_NAME_BYTES = 62;
    private static final int EVENT_TEXT_BYTES = 92;
    private static final int EVENT_RECORD = 8;
    private static final int SYSTEM_STATE_LENGTH = 163;
    private static final int USER_PART = 0x01;
    private static final int INPUTS_LOW_PART = 0x02;
    private static final int INPUTS_HIGH_PART = 0x04;
    private static final int OUTPUTS_LOW_PART = 0x08;
    private static final int MAC_LENGTH = 12;

    /** The data file, read with gson; see stubs/servers/central-stub.json. */
    static final class Data {
        String imeiOrMac;
        String code;
        String user;
        int userNumber = 1;
        int moduleType = 2;
        String firmware = "1.00";
        String firmwareDate = "2024-01-01";
        int language;
        int protocolMajor = 1;
        int protocolMinor;
        List<String> userNames = new ArrayList<>();
        List<InputData> inputs = new ArrayList<>();
        List<OutputData> outputs = new ArrayList<>();
        List<Integer> violatedInputs = new ArrayList<>();
        List<Integer> bypassedInputs = new ArrayList<>();
        List<Integer> activeOutputs = new ArrayList<>();
        List<TroubleData> troubles = new ArrayList<>();
        List<EventData> events = new ArrayList<>();
        List<EventTextData> eventTexts = new ArrayList<>();
    }

    static final class InputData {
        String name = "";
        int type;
        String unit = "";
        int analog;
    }

    static final class OutputData {
        String name = "";
        int type;
    }

    static final class TroubleData {
        int index;
        String name;
        boolean active;
        boolean memory;
    }

    static final class EventData {
        int code;
        String time;
        int monitoring;
    }

    static final class EventTextData {
        int code;
        int type = 1;
        String text = "";
    }

    private static final class Event {
        final int code;
        final long timestamp;
        final int monitoring;

        Event(int code, long timestamp, int monitoring) {
            this.code = code;
            this.timestamp = timestamp;
            this.monitoring = monitoring;
        }
    }

    private final Data data;
    private final String identifierHex;
    private final Protocol protocol;
    private final int[] firmwareBcd;
    private final ServerSocket serverSocket;
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean closed;
    private volatile boolean silent;

    // state, guarded by this
    private int violated;
    private int bypassed;
    private int outputs;
    private final boolean[] troubleActive = new boolean[TROUBLES];
    private final boolean[] troubleMemory = new boolean[TROUBLES];
    private final String[] troubleNames = new String[TROUBLES];
    private int troubleCrc;
    private int troubleRevision;
    private final Event[] eventSlots = new Event[EVENT_SLOTS];
    private int firstEmptyEvent;
    private final Map<Integer, EventTextData> eventTexts = new LinkedHashMap<>();

    private CentralStub(Data data, ServerSocket serverSocket) {
        this.data = data;
        this.serverSocket = serverSocket;
        if (data.imeiOrMac == null || data.code == null || data.user == null) {
            throw new IllegalArgumentException("imeiOrMac, code and user are required");
        }
        this.identifierHex = (data.imeiOrMac.length() > MAC_LENGTH ? data.imeiOrMac + "1" : data.imeiOrMac + "0000")
                .toUpperCase(Locale.ROOT);
        this.protocol = new Protocol(data.protocolMajor, data.protocolMinor);
        String[] version = data.firmware.split("\\.");
        String[] date = data.firmwareDate.split("-");
        this.firmwareBcd = new int[] {
                bcd(Integer.parseInt(version[0])), bcd(Integer.parseInt(version[1])),
                bcd(Integer.parseInt(date[0]) - 2000), bcd(Integer.parseInt(date[1])), bcd(Integer.parseInt(date[2]))};
        check(data.inputs.size() <= INPUTS && data.outputs.size() <= OUTPUTS && data.userNames.size() <= USERS,
                "at most 32 inputs, 16 outputs and 8 user names");
        violated = mask(data.violatedInputs, INPUTS);
        bypassed = mask(data.bypassedInputs, INPUTS);
        outputs = mask(data.activeOutputs, OUTPUTS);
        for (TroubleData trouble : data.troubles) {
            check(trouble.index >= 0 && trouble.index < TROUBLES, "trouble index 0..79: " + trouble.index);
            troubleActive[trouble.index] = trouble.active;
            troubleMemory[trouble.index] = trouble.memory || trouble.active;
            troubleNames[trouble.index] = trouble.name;
        }
        for (EventData event : data.events) {
            long time = event.time == null ? System.currentTimeMillis() / 1000 : Instant.parse(event.time).getEpochSecond();
            storeEvent(new Event(event.code, time, event.monitoring));
        }
        for (EventTextData text : data.eventTexts) {
            eventTexts.put(text.code, text);
        }
        troublesChanged();

        Thread acceptor = new Thread(this::acceptLoop, "central-stub-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Loads the default data file (-Dstubs.central.data=... or stubs/servers/central-stub.json). */
    public static CentralStub start(int port) throws IOException {
        return start(port, new File(System.getProperty(DATA_PROPERTY, DEFAULT_DATA)));
    }

    public static CentralStub start(int port, File dataFile) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8)) {
            return start(port, reader);
        }
    }

    public static CentralStub start(int port, Reader json) throws IOException {
        Data data = new Gson().fromJson(json, Data.class);
        ServerSocket socket = new ServerSocket(port, 8,
                InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1}));
        try {
            return new CentralStub(data, socket);
        } catch (RuntimeException e) {
            socket.close();
            throw e;
        }
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public InetSocketAddress getAddress() {
        return new InetSocketAddress(serverSocket.getInetAddress(), getPort());
    }

    public String getImeiOrMac() {
        return data.imeiOrMac;
    }

    public String getCode() {
        return data.code;
    }

    public String getUser() {
        return data.user;
    }

    /** Authorised sessions currently open. */
    public int getSessionCount() {
        return sessions.size();
    }

    /** Cuts every open session at once (reset), as a lost link; new connections are still accepted. */
    public void dropConnection() {
        for (Session session : sessions) {
            session.abort();
        }
    }

    /** While silent the central reads but neither answers nor pushes anything; the sockets stay open. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    public void addEvent(int code, long timestampSeconds) {
        addEvent(code, timestampSeconds, 0);
    }

    public void addEvent(int code, long timestampSeconds, int monitoring) {
        synchronized (this) {
            storeEvent(new Event(code, timestampSeconds, monitoring));
        }
        pushSystemState();
    }

    public void setInputViolated(int input, boolean on) {
        synchronized (this) {
            violated = setBit(violated, input, on);
        }
        pushSystemState();
    }

    /** Raising a trouble also sets its memory bit, as a central latches it. */
    public void setTrouble(int index, boolean active) {
        synchronized (this) {
            troubleActive[index] = active;
            troubleMemory[index] |= active;
            troublesChanged();
        }
        pushSystemState();
    }

    public synchronized boolean isInputBypassed(int input) {
        return bit(bypassed, input);
    }

    public synchronized boolean isOutputOn(int output) {
        return bit(outputs, output);
    }

    public synchronized boolean isTroubleActive(int index) {
        return troubleActive[index];
    }

    public synchronized boolean isTroubleInMemory(int index) {
        return troubleMemory[index];
    }

    public synchronized int getTroubleCrc() {
        return troubleCrc;
    }

    public synchronized int getEventCount() {
        int count = 0;
        for (Event event : eventSlots) {
            count += event == null ? 0 : 1;
        }
        return count;
    }

    @Override
    public void close() {
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Session session : sessions) {
            session.abort();
        }
    }

    // ---------------------------------------------------------------- sessions

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket socket = serverSocket.accept();
                Thread thread = new Thread(new Session(socket), "central-stub-session");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                if (!closed) {
                    log("accept failed: " + e);
                }
            }
        }
    }

    private void pushSystemState() {
        for (Session session : sessions) {
            session.sendQuietly(CentralCommandEnum.SYSTEM_STATE.getType(), systemState());
        }
    }

    private final class Session implements Runnable {
        private final Socket socket;
        private FrameWriter writer;
        private int sequence;

        Session(Socket socket) {
            this.socket = socket;
        }

        @Override
        public void run() {
            try {
                socket.setTcpNoDelay(true);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                OutputStream out = socket.getOutputStream();
                Cryptographer cryptographer = new AesXorCryptographer(
                        HexUtils.toByteArray(data.code + identifierHex + data.code));
                if (!authorise(in, out, cryptographer)) {
                    log("authorisation refused");
                    return;
                }
                CentralFrameReader plainReader = new CentralFrameReader(in);
                FrameReader reader = new EncodedFrameReaderDecorator(plainReader, cryptographer,
                        plainReader.getLengthBytesCount());
                writer = new EncodedFrameWriterDecorator(new FrameWriter(out), cryptographer,
                        CentralFrameBuilder.LENGTH_BYTES_COUNT);
                sessions.add(this);
                // the central speaks first, a moment after the authorisation
                Thread.sleep(FIRST_FRAME_DELAY_MS);
                sendQuietly(CentralCommandEnum.SYSTEM_STATE.getType(), systemState());
                while (!closed) {
                    CentralFrame request = (CentralFrame) reader.read();
                    if (!silent) {
                        handle(request.getCode(), request.getData());
                    }
                }
            } catch (EOFException | SocketException e) {
                // the app or dropConnection() ended the session
            } catch (IOException | RuntimeException e) {
                if (!closed) {
                    log("session failed: " + e);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                sessions.remove(this);
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already closed
                }
            }
        }

        /** Reads E(code ‖ 8 random bytes); answers E(identifier ‖ 8 random bytes) in one write. */
        private boolean authorise(DataInputStream in, OutputStream out, Cryptographer cryptographer) throws IOException {
            byte[] code = HexUtils.toByteArray(data.code);
            byte[] request = new byte[code.length + 8];
            in.readFully(request);
            byte[] plain = cryptographer.decrypt(request);
            if (!Arrays.equals(Arrays.copyOf(plain, code.length), code)) {
                return false;
            }
            byte[] answer = Arrays.copyOf(HexUtils.toByteArray(identifierHex), 16);
            byte[] filler = new byte[8];
            random.nextBytes(filler);
            System.arraycopy(filler, 0, answer, 8, 8);
            out.write(cryptographer.encrypt(answer));
            out.flush();
            return true;
        }

        private void handle(int code, byte[] request) throws IOException {
            CentralCommandEnum command = CentralCommandEnum.fromInt(code);
            if (command == null) {
                log("unknown command " + code + ", not answered");
                return;
            }
            switch (command) {
                case SYSTEM_STATE:
                    send(code, systemState());
                    break;
                case USER_CHECK:
                    send(code, userCheck(request));
                    break;
                case NAME_READ:
                    for (byte[] part : nameParts(request)) {
                        send(code, part);
                    }
                    break;
                case TROUBLE_LIST:
                    send(code, troubleList());
                    break;
                case TROUBLE_TEXT_READ:
                    send(code, troubleText(request));
                    break;
                case EVENT_READ:
                    send(code, eventRead(request));
                    break;
                case EVENT_TEXT_READ:
                    send(code, eventTexts(request));
                    break;
                case BYPASS:
                    send(code, bypass(request));
                    pushSystemState();
                    break;
                case OUTS_CRTL:
                    send(code, outputControl(request));
                    pushSystemState();
                    break;
                case CLR_TROUBLE_MEM:
                    send(code, clearTroubleMemory(request));
                    pushSystemState();
                    break;
                default:
                    // the ETHM variants: the app never sends them (it always uses the GX layout)
                    log("command " + command + " not answered");
            }
        }

        synchronized void send(int code, byte[] payload) throws IOException {
            if (writer == null || silent) {
                return;
            }
            CentralCommand command = new CentralCommand();
            command.setType(code);
            command.setData(payload);
            sequence++;
            writer.write(new CentralFrameBuilder()
                    .setData((byte) (sequence >> 8), (byte) sequence, protocol)
                    .setCommand(command)
                    .build());
        }

        void sendQuietly(int code, byte[] payload) {
            try {
                send(code, payload);
            } catch (IOException e) {
                log("push failed: " + e);
            }
        }

        /** Closes with a reset, as a link that is cut. */
        void abort() {
            try {
                socket.setSoLinger(true, 0);
            } catch (IOException ignored) {
                // closing anyway
            }
            try {
                socket.close();
            } catch (IOException ignored) {
                // already closed
            }
        }
    }

    // ---------------------------------------------------------------- answers

    /** [0] module, [1..5] BCD version and date, [6] language, masks, F, analogs, CRCs (163 bytes). */
    synchronized byte[] systemState() {
        ByteBuffer state = ByteBuffer.allocate(SYSTEM_STATE_LENGTH);
        state.put((byte) data.moduleType);
        for (int value : firmwareBcd) {
            state.put((byte) value);
        }
        state.put((byte) data.language);
        state.put(maskBytes(violated, 4));
        state.put(new byte[8]);
        state.put(maskBytes(bypassed, 4));
        state.put(maskBytes(outputs, 2));
        state.putShort((short) firstEmptyEvent);
        for (int i = 0; i < INPUTS; i++) {
            state.putInt(i < data.inputs.size() ? data.inputs.get(i).analog : 0);
        }
        state.putShort((short) troubleCrc);
        state.putShort((short) nonZeroCrc(userNamesPart()));
        state.putShort((short) nonZeroCrc(concat(inputNamesPart(0), inputNamesPart(1))));
        state.putShort((short) nonZeroCrc(outputNamesPart()));
        return state.array();
    }

    /** [0] the user number when the 16 char-code bytes spell the stored user, else 0. */
    byte[] userCheck(byte[] request) {
        StringBuilder user = new StringBuilder();
        for (int i = 0; i < Math.min(16, request.length) && request[i] != 0; i++) {
            user.append((char) (request[i] & 0xFF));
        }
        return new byte[] {(byte) (data.user.contentEquals(user) ? data.userNumber : 0)};
    }

    /** One payload per requested part, [0] = that part's flag; outputs 16..31 (0x10) do not exist here. */
    List<byte[]> nameParts(byte[] request) {
        int flags = request.length > 0 ? request[0] & 0xFF : 0;
        List<byte[]> parts = new ArrayList<>();
        if ((flags & USER_PART) != 0) {
            parts.add(userNamesPart());
        }
        if ((flags & INPUTS_LOW_PART) != 0) {
            parts.add(inputNamesPart(0));
        }
        if ((flags & INPUTS_HIGH_PART) != 0) {
            parts.add(inputNamesPart(1));
        }
        if ((flags & OUTPUTS_LOW_PART) != 0) {
            parts.add(outputNamesPart());
        }
        if (parts.isEmpty()) {
            parts.add(new byte[] {0});
        }
        return parts;
    }

    private byte[] userNamesPart() {
        ByteBuffer part = ByteBuffer.allocate(1 + USERS * NAME_BYTES);
        part.put((byte) USER_PART);
        for (int i = 0; i < USERS; i++) {
            part.put(text(i < data.userNames.size() ? data.userNames.get(i) : "", NAME_BYTES));
        }
        return part.array();
    }

    /** [1+32i] 16 names, [513+i] 16 types, [529+8i] 16 units. */
    private byte[] inputNamesPart(int group) {
        ByteBuffer part = ByteBuffer.allocate(1 + 16 * NAME_BYTES + 16 + 16 * UNIT_BYTES);
        part.put((byte) (group == 0 ? INPUTS_LOW_PART : INPUTS_HIGH_PART));
        for (int i = 0; i < 16; i++) {
            part.put(text(input(group * 16 + i).name, NAME_BYTES));
        }
        for (int i = 0; i < 16; i++) {
            part.put((byte) input(group * 16 + i).type);
        }
        for (int i = 0; i < 16; i++) {
            part.put(text(input(group * 16 + i).unit, UNIT_BYTES));
        }
        return part.array();
    }

    /** [1+32i] 16 names, [513+i] 16 types (0 absent, 255 hidden). */
    private byte[] outputNamesPart() {
        ByteBuffer part = ByteBuffer.allocate(1 + OUTPUTS * NAME_BYTES + OUTPUTS);
        part.put((byte) OUTPUTS_LOW_PART);
        for (int i = 0; i < OUTPUTS; i++) {
            part.put(text(output(i).name, NAME_BYTES));
        }
        for (int i = 0; i < OUTPUTS; i++) {
            part.put((byte) output(i).type);
        }
        return part.array();
    }

    /** [0] NN=10, [1..10] active bits, [11..20] memory bits; the app parses troubles 32..79. */
    synchronized byte[] troubleList() {
        byte[] list = new byte[1 + 2 * TROUBLE_BYTES];
        list[0] = TROUBLE_BYTES;
        System.arraycopy(troubleBits(), 0, list, 1, 2 * TROUBLE_BYTES);
        return list;
    }

    /** [0..1] index echoed, [2..3] CME/SIM 0, [4..65] name. */
    synchronized byte[] troubleText(byte[] request) {
        int index = request.length >= 2 ? (request[0] & 0xFF) << 8 | (request[1] & 0xFF) : 0;
        String name = index < TROUBLES && troubleNames[index] != null ? troubleNames[index] : "Trouble " + index;
        return ByteBuffer.allocate(4 + TROUBLE_NAME_BYTES)
                .putShort((short) index)
                .putShort((short) 0)
                .put(text(name, TROUBLE_NAME_BYTES))
                .array();
    }

    /** [0..1] S, [2] N, then N records for S..S+N-1 ascending; never-written slots are 8 x 0xFF. */
    synchronized byte[] eventRead(byte[] request) {
        int start = request.length >= 2 ? (request[0] & 0xFF) << 8 | (request[1] & 0xFF) : 0;
        int count = request.length >= 3 ? request[2] & 0xFF : 0;
        ByteBuffer answer = ByteBuffer.allocate(3 + count * EVENT_RECORD);
        answer.putShort((short) start).put((byte) count);
        for (int i = 0; i < count; i++) {
            Event event = eventSlots[(start + i) % EVENT_SLOTS];
            if (event == null) {
                byte[] empty = new byte[EVENT_RECORD];
                Arrays.fill(empty, (byte) 0xFF);
                answer.put(empty);
            } else {
                answer.put((byte) event.monitoring)
                        .putShort((short) event.code)
                        .put((byte) 0)
                        .putInt((int) event.timestamp);
            }
        }
        return answer.array();
    }

    /** 95 bytes per requested code (each distinct code once): code, type, 92-byte text. */
    synchronized byte[] eventTexts(byte[] request) {
        Set<Integer> codes = new LinkedHashSet<>();
        for (int i = 0; i + 1 < request.length; i += 2) {
            codes.add((request[i] & 0xFF) << 8 | (request[i + 1] & 0xFF));
        }
        ByteBuffer answer = ByteBuffer.allocate(codes.size() * (3 + EVENT_TEXT_BYTES));
        for (int code : codes) {
            EventTextData text = eventTexts.get(code);
            answer.putShort((short) code)
                    .put((byte) (text == null ? 1 : text.type))
                    .put(text(text == null ? "Event " + code : text.text, EVENT_TEXT_BYTES));
        }
        return answer.array();
    }

    /** [0..3] password, [4..7] unlock, [8..11] lock permanently, [12..15] lock temporarily (kept as locked). */
    byte[] bypass(byte[] request) {
        if (request.length < 16 || !passwordMatches(request)) {
            return new byte[] {1};
        }
        synchronized (this) {
            int present = presentInputs();
            int unlock = maskFrom(request, 4, 4) & present;
            int lock = (maskFrom(request, 8, 4) | maskFrom(request, 12, 4)) & present;
            bypassed = (bypassed & ~unlock) | lock;
        }
        return new byte[] {0};
    }

    /** [0..3] password, [4..5] switch on, [6..7] switch off; only outputs with a type change. */
    byte[] outputControl(byte[] request) {
        if (request.length < 8 || !passwordMatches(request)) {
            return new byte[] {1};
        }
        synchronized (this) {
            int controllable = 0;
            for (int i = 0; i < OUTPUTS; i++) {
                controllable = setBit(controllable, i, output(i).type != 0);
            }
            int on = maskFrom(request, 4, 2) & controllable;
            int off = maskFrom(request, 6, 2) & controllable;
            outputs = (outputs | on) & ~off;
        }
        return new byte[] {0};
    }

    /** [0..3] password; clears every memory bit not held by an active trouble. */
    byte[] clearTroubleMemory(byte[] request) {
        if (request.length < 4 || !passwordMatches(request)) {
            return new byte[] {1};
        }
        synchronized (this) {
            for (int i = 0; i < TROUBLES; i++) {
                troubleMemory[i] = troubleActive[i];
            }
            troublesChanged();
        }
        return new byte[] {0};
    }

    // ---------------------------------------------------------------- helpers

    /**
     * [0..3] password: a user code (up to 8 digits) is its digits F-padded to 4 bytes, each byte
     * inverted; a user known by phone number has no code to check.
     */
    private boolean passwordMatches(byte[] request) {
        if (data.user.length() > 8) {
            return true;
        }
        StringBuilder digits = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            digits.append(String.format("%02X", ~request[i] & 0xFF));
        }
        return digits.toString().replaceAll("F+$", "").equals(data.user);
    }

    private void storeEvent(Event event) {
        eventSlots[firstEmptyEvent] = event;
        firstEmptyEvent = (firstEmptyEvent + 1) % EVENT_SLOTS;
    }

    /** A new trouble CRC, never 0 and never the previous one, so the app re-reads the list. */
    private void troublesChanged() {
        troubleRevision++;
        int crc = nonZeroCrc(concat(troubleBits(), ByteBuffer.allocate(4).putInt(troubleRevision).array()));
        if (crc == troubleCrc) {
            crc = crc % 0xFFFF + 1;
        }
        troubleCrc = crc;
    }

    private byte[] troubleBits() {
        byte[] bits = new byte[2 * TROUBLE_BYTES];
        for (int i = 0; i < TROUBLES; i++) {
            if (troubleActive[i]) {
                bits[i / 8] |= 1 << (i % 8);
            }
            if (troubleMemory[i]) {
                bits[TROUBLE_BYTES + i / 8] |= 1 << (i % 8);
            }
        }
        return bits;
    }

    private int presentInputs() {
        int present = 0;
        for (int i = 0; i < INPUTS; i++) {
            present = setBit(present, i, input(i).type != 0);
        }
        return present;
    }

    private InputData input(int i) {
        return i < data.inputs.size() ? data.inputs.get(i) : new InputData();
    }

    private OutputData output(int i) {
        return i < data.outputs.size() ? data.outputs.get(i) : new OutputData();
    }

    /** UTF-16BE without a byte order mark, space-padded (the app trims) or cut to length bytes. */
    static byte[] text(String value, int length) {
        byte[] encoded = (value == null ? "" : value).getBytes(StandardCharsets.UTF_16BE);
        byte[] field = new byte[length];
        for (int i = 0; i < length; i += 2) {
            field[i + 1] = ' ';
        }
        System.arraycopy(encoded, 0, field, 0, Math.min(encoded.length, length));
        return field;
    }

    /** Bit n of a mask is byte n/8, bit n%8. */
    private static byte[] maskBytes(int mask, int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (mask >>> (8 * i));
        }
        return bytes;
    }

    private static int maskFrom(byte[] bytes, int from, int length) {
        int mask = 0;
        for (int i = 0; i < length; i++) {
            mask |= (bytes[from + i] & 0xFF) << (8 * i);
        }
        return mask;
    }

    private static int mask(List<Integer> numbers, int limit) {
        int mask = 0;
        for (int number : numbers) {
            check(number >= 0 && number < limit, "number out of range: " + number);
            mask = setBit(mask, number, true);
        }
        return mask;
    }

    private static int setBit(int mask, int bit, boolean on) {
        return on ? mask | (1 << bit) : mask & ~(1 << bit);
    }

    private static boolean bit(int mask, int bit) {
        return (mask >>> bit & 1) != 0;
    }

    private static int bcd(int value) {
        check(value >= 0 && value <= 99, "BCD value 0..99: " + value);
        return (value / 10) << 4 | value % 10;
    }

    /** CRC-16/CCITT (0x1021, start 0xFFFF); 0 is taken as 1, as the app ignores a 0 CRC. */
    static int nonZeroCrc(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        crc &= 0xFFFF;
        return crc == 0 ? 1 : crc;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] both = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, both, a.length, b.length);
        return both;
    }

    private static void check(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    private static void log(String message) {
        System.out.println("[central-stub] " + message);
    }
}
