package pl.bralelix.gxcontrol.features.main.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Environment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.main.communication.ServerMessage;
import pl.bralelix.stubs.CentralStub;
import pl.bralelix.stubs.ConnectionServerStub;
import pl.bralelix.stubs.ConnectionServerStub.Status;
import pl.bralelix.stubs.StubTls;

/** The app asks the connection server stand-in (TLS, reached through satelconnecthost.txt) for a central. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommunicationServiceTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private final BlockingQueue<ServerMessage> messages = new LinkedBlockingQueue<>();
    private ConnectionServerStub server;
    private CentralStub central;

    @Before
    public void setUp() throws Exception {
        StubTls.trustStubCertificate();
        EventBus.getDefault().removeAllStickyEvents();
        EventBus.getDefault().register(this);
        server = ConnectionServerStub.start(0);
        central = CentralStub.start(0);
        ShadowEnvironment.setExternalStorageDirectory(storage.getRoot().toPath());
        server.writeHostFile(Environment.getExternalStorageDirectory());
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        server.close();
        central.close();
    }

    @Subscribe
    public void onServerMessage(ServerMessage message) {
        messages.add(message);
    }

    @Test
    public void onlineCentralGivesItsAddress() throws Exception {
        server.register(central, Status.ONLINE);
        connect(central.getCode());

        ServerMessage message = next();
        assertEquals(ServerMessage.MSG_CONNECTION_SUCCESSFUL, message.getMessageType());
        assertEquals(central.getImeiOrMac(), message.getCentralImeiOrMac());
        assertEquals(central.getAddress().getAddress().getHostAddress(), message.getHost().getHostString());
        assertEquals(central.getPort(), message.getHost().getPort());
    }

    @Test
    public void busyCentralIsWaitedForUntilItIsFree() throws Exception {
        server.register(central, Status.BUSY);
        connect(central.getCode());

        assertEquals(ServerMessage.MSG_CENTRAL_BUSY, next().getMessageType());
        server.setStatus(central.getImeiOrMac(), Status.ONLINE);
        ServerMessage message = next();
        assertEquals(ServerMessage.MSG_CONNECTION_SUCCESSFUL, message.getMessageType());
        assertEquals(central.getPort(), message.getHost().getPort());
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void offlineCentralIsReported() throws Exception {
        server.register(central, Status.OFFLINE);
        connect(central.getCode());

        assertEquals(ServerMessage.MSG_CENTRAL_OFFLINE, next().getMessageType());
    }

    @Test
    public void wrongCodeFailsAuthorisation() throws Exception {
        server.register(central, Status.ONLINE);
        connect("FEDCBA9876543210");

        assertEquals(ServerMessage.MSG_AUTHORIZATION_FAILED, next().getMessageType());
    }

    private void connect(String code) {
        ServerCommunicationService service = Robolectric.setupService(ServerCommunicationService.class);
        service.obtainCentralConnection(new Central("Home", code, central.getImeiOrMac(), central.getUser(), 0));
    }

    private ServerMessage next() throws InterruptedException {
        ServerMessage message = messages.poll(20, TimeUnit.SECONDS);
        assertNotNull("no ServerMessage posted", message);
        return message;
    }
}
