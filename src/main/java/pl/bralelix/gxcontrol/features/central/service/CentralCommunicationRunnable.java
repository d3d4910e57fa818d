/*
 * Runs one session with the central over a TCP socket. It sends an authorization block encrypted
 * with a key built from the code and the IMEI or MAC, checks the decrypted reply, then loops every
 * 50 ms. Each pass reads all available frames and dispatches them to CentralCommunicationHandler,
 * sends at most one queued command from the service, requeues unanswered commands, sends a system
 * state command as a keep-alive, and reports a lost connection after long silence. Sent commands
 * are remembered by type until a frame with that code arrives, and the control bytes and protocol
 * of incoming frames are copied into outgoing frames.
 */
package pl.bralelix.gxcontrol.features.central.service;

import io.noties.debug.Debug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.app.Config;
import pl.bralelix.gxcontrol.communication.Command;
import pl.bralelix.gxcontrol.communication.EncodedFrameReaderDecorator;
import pl.bralelix.gxcontrol.communication.EncodedFrameWriterDecorator;
import pl.bralelix.gxcontrol.communication.Frame;
import pl.bralelix.gxcontrol.communication.FrameReader;
import pl.bralelix.gxcontrol.communication.FrameWriter;
import pl.bralelix.gxcontrol.cryptography.AesXorCryptographer;
import pl.bralelix.gxcontrol.cryptography.Cryptographer;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommandEnum;
import pl.bralelix.gxcontrol.features.central.communication.CentralFrame;
import pl.bralelix.gxcontrol.features.central.communication.CentralFrameBuilder;
import pl.bralelix.gxcontrol.features.central.communication.CentralFrameReader;
import pl.bralelix.gxcontrol.features.central.communication.builder.SystemStateCommandBuilder;
import pl.bralelix.gxcontrol.features.central.model.Protocol;
import pl.bralelix.gxcontrol.features.central.service.message.ErrorMessage;
import pl.bralelix.gxcontrol.util.ByteUtils;
import pl.bralelix.gxcontrol.util.HexUtils;

public class CentralCommunicationRunnable implements Runnable {

    /**
     * Sent but unanswered commands, keyed by command type, so only one command per type is awaited
     * and sending a second of the same type replaces the first.
     */
    private final Map<Integer, CentralCommand> awaitedCommands = new HashMap<>();

    /**
     * In the loop these intervals are counted in ticks of centralSocketSleepTime, which is 50 ms.
     */
    private static final int retryFrameInterval = 15000; // timeout to retry not responded comm
    /**
     * 20000 ms is 400 ticks with an empty queue; the dead-connection limit adds 41000 ms to it,
     * giving 61000 ms or 1220 ticks.
     */
    private static final int keepAliveInterval = 20000;  // timeout to write system state command
    private static final int centralSocketSleepTime = 50;  // sleep time after central loop
    /**
     * Identifiers longer than this, such as a 15-digit IMEI, get a different filler in the
     * authorization key.
     */
    private static final int MAX_MAC_LENGTH = 12;

    private final CentralCommunicationService service;
    private final CentralCommunicationHandler handler;
    private final InetSocketAddress defaultServerAddress;
    private final String imeiOrMac;
    private final String code;
    /**
     * Null until the first frame arrives; its version is then kept for the rest of the session.
     */
    private Protocol protocol;
    /**
     * Control bytes of the last received frame, copied into each frame sent.
     */
    private byte controlHi;
    private byte controlLo;

    public CentralCommunicationRunnable(
        final CentralCommunicationService service,
        final InetSocketAddress defaultServerAddress,
        final String imeiOrMac,
        final String code) {
        this.service = service;
        this.defaultServerAddress = defaultServerAddress;
        this.imeiOrMac = imeiOrMac;
        this.code = code;
        this.handler = service == null ?
            null : new CentralCommunicationHandler();
    }

    /**
     * Any exception, including a failed authorization or a socket read timeout, posts a sticky
     * LOST_CONNECTION error and stops the service; an interrupt ends the thread without an error.
     */
    @Override public void run() {
        try {
            this.openCentralSocket(this.defaultServerAddress, this.imeiOrMac, this.code);
            if (Thread.interrupted()) {
                Debug.d("Thread interrupted");
            }
        } catch (Exception e) {
            Debug.e(e, "Exception during central connection");
            EventBus.getDefault().postSticky(new ErrorMessage(ErrorMessage.ErrorType.LOST_CONNECTION));
            this.service.stopSelf();
        }
    }

    /**
     * Opens the connection with the central, authorizes it and runs the communication loop.
     */
    private void openCentralSocket(
        final InetSocketAddress inetSocketAddress,
        final String imeiOrMac,
        final String code) throws GeneralSecurityException, IOException {
        CentralFrameReader reader;
        FrameWriter writer;
        FrameReader readerDecorator;
        FrameWriter writerDecorator;
        Queue<Command> commandQueue;

        Cryptographer cryptographer;

        Socket socket = null;
        try {
            Debug.d("Opening connection with central by server.");
            final String authMessage;

            // Example: a 12-character MAC gives code + MAC + "0000" + code, and a 15-character
            // IMEI gives code + IMEI + "1" + code; the string is read as hex to form the key
            // bytes.
            if (imeiOrMac.length() > MAX_MAC_LENGTH) {
                authMessage = code + imeiOrMac + "1" + code;
            } else {
                authMessage = code + imeiOrMac + "0000" + code;
            }

            cryptographer = new AesXorCryptographer(HexUtils.toByteArray(authMessage));
            socket = new Socket(inetSocketAddress.getHostName(), inetSocketAddress.getPort());
            // Reads on this socket time out after Config.CENTRAL_TIMEOUT, and the resulting
            // exception ends the session through run.
            socket.setSoTimeout(Config.CENTRAL_TIMEOUT);
            socket.getOutputStream().write(buildAuthBytes(cryptographer));

            byte[] cryptData = readAuthBytes(socket, cryptographer);
            // An interrupt during the handshake returns before verification, and the finally block
            // still closes the socket.
            if (Thread.interrupted()) {
                Debug.d("Thread interrupted");
                return;
            }
            verifyAuthorizationBytes(cryptData);
            reader = new CentralFrameReader(socket.getInputStream());
            writer = new FrameWriter(socket.getOutputStream());

            // Frames are read and written through decorators that apply the same cryptographer
            // created for the handshake.
            readerDecorator = new EncodedFrameReaderDecorator(reader, cryptographer, reader.getLengthBytesCount());
            writerDecorator = new EncodedFrameWriterDecorator(writer, cryptographer, CentralFrameBuilder.LENGTH_BYTES_COUNT);

            // Commands queued before this session are dropped, and the loop then uses the
            // service's queue instance directly.
            this.service.getCommandQueue().clear();
            commandQueue = this.service.getCommandQueue();

            this.controlHi = 0;
            this.controlLo = 0;

            CentralFrame frame;
            int communicationDeadSlow = 0;
            int awaitedSlow = 0;
            int writeSlow = 0;
            // Each pass is one 50 ms tick; every counter grows by one per tick and is reset by
            // activity, so its value times 50 gives the idle milliseconds.
            while (true) {
                communicationDeadSlow++;
                awaitedSlow++;
                // Drains every available frame before sending, so responses clear awaitedCommands
                // before the retry check runs.
                while (readerDecorator.available() > 0) {
                    frame = (CentralFrame) readerDecorator.read();
                    this.controlHi = frame.getControlByteHi();
                    this.controlLo = frame.getControlByteLo();
                    // Only the first frame sets the protocol and triggers the privileges request,
                    // because protocol stays set afterwards.
                    if (isInitialDataMissing()) {
                        initialDataBehaviour(frame);
                    }
                    this.awaitedCommands.remove(frame.getCode());
                    this.handler.handleCentralResponse(this.service.getCommandController(), frame.getCode(), frame.getData());
                    communicationDeadSlow = 0;
                    awaitedSlow = 0;
                }
                // After 300 ticks with no frame read and no command sent, every awaited command
                // goes back to the queue.
                if (this.awaitedSlowExceeded(centralSocketSleepTime, awaitedSlow) && this.awaitedCommands.size() > 0) {
                    this.requeueCommands(commandQueue);
                }
                // Only one command is sent per tick, so a longer queue drains at most one command
                // every 50 ms.
                if (!commandQueue.isEmpty()) {
                    this.buildAndSendCommand(commandQueue, writerDecorator);
                    communicationDeadSlow = 0;
                    awaitedSlow = 0;
                    writeSlow = 0;
                } else {
                    writeSlow++;
                }
                // writeSlow resets on each send, so the keep-alive goes out only after 400
                // consecutive ticks with an empty queue.
                if (this.writeSlowExceeded(centralSocketSleepTime, writeSlow)) {
                    this.writeEmptyStateCommand(writerDecorator);
                    writeSlow = 0;
                }
                // Fires after 61000 ms without any frame read or queued command sent; the
                // keep-alive does not reset this counter.
                if (this.communicationDeadSlowExceeded(centralSocketSleepTime, communicationDeadSlow)) {
                    EventBus.getDefault().postSticky(new ErrorMessage(ErrorMessage.ErrorType.LOST_CONNECTION));
                    this.service.stopSelf();
                }
                if (Thread.interrupted()) {
                    Debug.d("Thread interrupted");
                    return;
                }
                try {
                    Thread.sleep(centralSocketSleepTime);
                } catch (InterruptedException e) {
                    Debug.d("Thread interrupted");
                    return;
                }
            }
        } finally {
            // This finally block runs before the catch in run, so the error posted there is not
            // cleared.
            EventBus.getDefault().removeAllStickyEvents();
            IOUtils.closeQuietly(socket);
        }
    }

    private boolean isInitialDataMissing() {
        return null == this.protocol;
    }

    /**
     * Reads the protocol version from the frame's major and minor bytes, then asks the service to
     * request privileges from the central.
     */
    private void initialDataBehaviour(CentralFrame frame) {
        final int centralProtocolMajor = ByteUtils.getInt(frame.getMajorByte());
        final int centralProtocolMinor = ByteUtils.getInt(frame.getMinorByte());
        this.protocol = new Protocol(centralProtocolMajor, centralProtocolMinor);
        this.service.writeToCentralForPrivileges();
    }

    /**
     * Each check multiplies ticks by the sleep time; for example, 400 ticks of 50 ms reach the
     * 20000 ms keep-alive limit.
     */
    private boolean writeSlowExceeded(final int sleepTime, int slow) {
        return slow * sleepTime >= keepAliveInterval;
    }

    private boolean communicationDeadSlowExceeded(final int sleepTime, int deadSlow) {
        return deadSlow * sleepTime >= keepAliveInterval + 41000;
    }

    private boolean awaitedSlowExceeded(final int sleepTime, int slow) {
        return slow * sleepTime >= retryFrameInterval;
    }

    /**
     * Appends all awaited commands to the end of the queue and forgets them; each is recorded
     * again when it is sent.
     */
    private void requeueCommands(Queue<Command> commandQueue) {
        Debug.w("Adding " + this.awaitedCommands.size() + " commands again to queue due to not receiving response.");
        commandQueue.addAll(this.awaitedCommands.values());
        this.awaitedCommands.clear();
    }

    private byte[] buildAuthBytes(Cryptographer cryptographer) {
        // The code followed by the random hex string from HexUtils.randomBytes(8) is converted to
        // bytes and encrypted, so each handshake sends a different block.
        final String plainText = this.code + HexUtils.randomBytes(8);
        Debug.d("Sending authorization message to central.");
        return cryptographer.encrypt(HexUtils.toByteArray(plainText));
    }

    /**
     * Reads a single block of up to 16 bytes with one read call, decrypts it, and logs the
     * decrypted bytes as hex.
     */
    private byte[] readAuthBytes(Socket socket, Cryptographer cryptographer) throws IOException {
        final byte[] buffer = new byte[16];
        socket.getInputStream().read(buffer);
        final byte[] result = cryptographer.decrypt(buffer);
        String plainText = HexUtils.fromByteArray(result);
        Debug.d("Obtained authorization response: " + plainText);
        return result;
    }

    /**
     * The decrypted reply, written as hex, must begin with the IMEI or MAC used in the key;
     * otherwise the thrown exception ends the session through run.
     */
    public void verifyAuthorizationBytes(byte[] responseBytes) throws GeneralSecurityException {
        final String plainText = HexUtils.fromByteArray(responseBytes);
        if (!plainText.startsWith(this.imeiOrMac)) {
            Debug.e("Central didn't returned expected IMEI on authorization.");
            throw new GeneralSecurityException();
        }
    }

    /**
     * Sends a system state command without recording it in awaitedCommands, so a missing reply
     * never causes a retry.
     */
    private void writeEmptyStateCommand(final FrameWriter writerDecorator) throws IOException {
        sendCommand(writerDecorator, new SystemStateCommandBuilder().build());
    }

    /**
     * Build command and send to central
     */
    private void buildAndSendCommand(Queue<Command> queue, FrameWriter writerDecorator) throws IOException {
        // Called only when the queue is non-empty; every queued command must be a CentralCommand
        // for this cast, and the head is recorded as awaited before it is written.
        CentralCommand command = (CentralCommand) queue.poll();
        this.awaitedCommands.put(command.getCommandType(), command);
        sendCommand(writerDecorator, command);
    }

    /**
     * Each frame carries the latest received control bytes and protocol; before any frame arrives
     * these are 0 and null.
     */
    private void sendCommand(FrameWriter writerDecorator, CentralCommand command) throws IOException {
        final CentralFrameBuilder builder = new CentralFrameBuilder();
        final Frame frame = builder
            .setData(this.controlHi, this.controlLo, this.protocol)
            .setCommand(command)
            .build();

        Debug.d("Sending command to central: " + CentralCommandEnum.fromInt(command.getCommandType()).name()
            + ", Data: " + HexUtils.fromByteArray(command.getData()));

        writerDecorator.write(frame);
    }
}
