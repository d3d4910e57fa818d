/*
 * Runs on the service's worker thread and asks the central server where a central can be reached.
 * It builds one command frame from the identifier and code and opens a TLS connection, using the
 * default address or one read from a host file. It checks the certificate's hostname, then sends
 * the frame again and again until a reply that is not "busy" arrives; each busy reply posts a busy
 * message and waits three seconds. The reply goes to a ServerCommunicationHandler. If that handler
 * recorded a redirect, the whole exchange repeats against the new address; otherwise the service
 * stops itself.
 */
package pl.bralelix.gxcontrol.features.main.service;

import android.os.Environment;

import io.noties.debug.Debug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.commons.io.IOUtils;
import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.communication.Frame;
import pl.bralelix.gxcontrol.communication.FrameWriter;
import pl.bralelix.gxcontrol.features.main.communication.ServerCommand;
import pl.bralelix.gxcontrol.features.main.communication.ServerConnectionFactory;
import pl.bralelix.gxcontrol.features.main.communication.ServerFrameBuilder;
import pl.bralelix.gxcontrol.features.main.communication.ServerFrameReader;
import pl.bralelix.gxcontrol.features.main.communication.ServerMessage;

/**
 * Runnable for communicating with central server.
 */
class ServerCommunicationRunnable implements Runnable {

	/**
	 * Pause in milliseconds before the command is sent again after a busy reply.
	 */
	private static final int serverSocketSleepTime = 3000;

	private final ServerCommunicationService service;

	private final InetSocketAddress defaultServerAddress;
	private final String imeiOrMac;
	private final String code;

	/**
	 * Static and shared by all instances; checkIfLocalHostFileExists rewrites it on every call.
	 */
	public static boolean customHost = false;
	private static final File sdcard = Environment.getExternalStorageDirectory();



	/**
	 * The identifier and code are kept so that a redirected attempt can rebuild the same command.
	 */
	ServerCommunicationRunnable(ServerCommunicationService service, InetSocketAddress defaultServerAddress, String imeiOrMac, String code) {

		this.service = service;
		this.defaultServerAddress = defaultServerAddress;
		this.imeiOrMac = imeiOrMac;
		this.code = code;
	}


	@Override
	public void run() {

		// Any exception from the exchange, including one from a redirected attempt, posts a
		// non-sticky connection-failed message and stops the service.
		try {
			obtainCentralAddress(defaultServerAddress, imeiOrMac, code);
			// Thread.interrupted also clears the interrupt flag.
			if (Thread.interrupted()) {
				Debug.d("Thread interrupted");
			}
		} catch (Exception e) {
			Debug.e(e, "Exception during central address obtaining");
			EventBus.getDefault().post(new ServerMessage(ServerMessage.MSG_CONNECTION_FAILED));
			service.stopSelf();
		}
	}

	/**
	 * Returns the given address unchanged unless a text file can be read from the external storage
	 * directory; in that case its first line replaces the address. After trimming, the first four
	 * characters are the port, the character at index 4 is skipped, and the rest is the host.
	 * Example: "8443 host.local" gives port 8443 and host "host.local".
	 */
	public static InetSocketAddress checkIfLocalHostFileExists(InetSocketAddress serverIsc) {

		String ipHost="";
		StringBuilder text = new StringBuilder();
		String portHost;
		FileReader fileReader;
		BufferedReader bufferedReader;
		InetSocketAddress address = serverIsc;

		try {
			File sdcard = Environment.getExternalStorageDirectory();
			File file = new File(sdcard,"satelconnecthost.txt");
			fileReader = new FileReader(file);
			bufferedReader = new BufferedReader(fileReader);
			text.append(bufferedReader.readLine());
			bufferedReader.close();

			// The flag is set only after the read and close have both succeeded.
			customHost=true;

		} catch (IOException e) {
			Debug.d("File satelnotifhost.txt not found");
			customHost=false;
		}

		if(customHost){

			// The end index is taken from the trimmed text, so it matches the substrings below.
			final int end = text.toString().trim().length();

			// line format: 4-digit port, one separator character, host
			portHost = text.toString().trim().substring(0,4);
			ipHost = text.toString().trim().substring(5,end);

			// A port that is not numeric throws NumberFormatException; it propagates to run, which
			// reports a failed connection.
			int port = Integer.parseInt(portHost);
			address= InetSocketAddress.createUnresolved(ipHost, port);

		}
		text.setLength(0);

		return address;

	}

	/**
	 * Runs one full exchange with a single server and, if that server redirects, calls itself
	 * through redirect, so each redirect hop adds a stack level.
	 */
	private void obtainCentralAddress(InetSocketAddress serverIsc, String imeiOrMac, String code) throws GeneralSecurityException, IOException {

		Socket serverIscSocket = null;
		ServerCommand command = new ServerCommand();
		command.setImeiOrMac(imeiOrMac);
		command.setCode(code);
		Frame frameToSend = new ServerFrameBuilder().setCommand(command).build();


		ServerCommunicationHandler responseHandler = new ServerCommunicationHandler();
		responseHandler.setImeiOrMac(imeiOrMac);

		boolean receivedAll = false;

		try {

		    // This is a reference comparison, so only the first call, which passes the default
		    // address object, consults the host file; redirect addresses are new objects.
		    if (serverIsc == defaultServerAddress) serverIsc = checkIfLocalHostFileExists(serverIsc);

			serverIscSocket = new ServerConnectionFactory().openConnection(serverIsc);
			// The cast requires the factory to return an SSLSocket; getSession completes the
			// handshake if it has not happened yet.
			SSLSession session = ((SSLSocket) serverIscSocket).getSession();

			// A certificate that does not match the host name throws here, and the finally block
			// still closes the socket.
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify("vendor.example", session))
				throw new SSLHandshakeException("Expected *.vendor.example, found " + session.getPeerPrincipal());

			ServerFrameReader frameReader = new ServerFrameReader(serverIscSocket.getInputStream());
			FrameWriter frameWriter = new FrameWriter(serverIscSocket.getOutputStream());

			// The same frame is written on every pass, so a busy reply leads to the command being
			// sent again after the pause.
			do {
				/** SENDING */
				Debug.d("Sending command to server: " + frameToSend);
				frameWriter.write(frameToSend);

				/** RECEIVING */
				try {
					// Blocks until a frame arrives; a read timeout on the socket surfaces as
					// SocketTimeoutException.
					Frame frameReceived = frameReader.read();

					if (Thread.interrupted()) {
						Debug.d("Thread interrupted");
						return;
					}

					final int responseCode = frameReceived.getCode();

					// A failure frame with status 1 means busy and keeps the loop going. Any other
					// reply, including other failures, ends the loop and goes to the handler.
					if (ServerFrameReader.CODE_FAILED == responseCode && 1 == frameReceived.getData()[5]) {
						busy();
					} else {
						receivedAll = true;
						Debug.d("Received frame from server: " + frameReceived.getDataAsString());
						responseHandler.handleServerResponse(frameReceived);
					}

				} catch (SocketTimeoutException e) {
					// A timeout posts a connection failure and stops the service; the finally
					// block still closes the socket.
					Debug.e("Socket Timeout in communication with server.");
					EventBus.getDefault().post(new ServerMessage(ServerMessage.MSG_CONNECTION_FAILED));
					service.stopSelf();
					return;
				} catch (InterruptedException e) {
					Debug.d("Thread interrupted");
					return;
				}

				if (Thread.interrupted()) {
					Debug.d("Thread interrupted");
					return;
				}

			} while(!receivedAll);

		} finally {
			// closeQuietly accepts null and ignores close errors; it runs on every exit path,
			// including the early returns.
			IOUtils.closeQuietly(serverIscSocket);
		}

		// Reached only after the loop has completed and the socket is closed; the early returns
		// skip both stopSelf and the redirect.
		if (null == responseHandler.getRedirectAddress()) {
			service.stopSelf();
		} else {
			redirect(responseHandler.getRedirectAddress());
		}
	}

	private void redirect(InetSocketAddress redirectAddress) throws GeneralSecurityException, IOException {

		Debug.d("Redirection to server: " + redirectAddress);

		obtainCentralAddress(redirectAddress, imeiOrMac, code);
	}

	/**
	 * Unlike the handler's messages, this one is posted non-sticky, so only subscribers registered
	 * at that moment receive it.
	 */
	private void busy() throws InterruptedException {

		Debug.d("Central is busy, waiting in a queue.");
		EventBus.getDefault().post(new ServerMessage(ServerMessage.MSG_CENTRAL_BUSY));

		try {
			Thread.sleep(serverSocketSleepTime);
		} catch (InterruptedException e) {
			// Catching the exception from sleep clears the interrupt flag, so a new exception is
			// thrown to let obtainCentralAddress return.
			throw new InterruptedException();
		}
	}
}
