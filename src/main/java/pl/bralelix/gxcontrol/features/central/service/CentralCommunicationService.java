/*
 * Android bound service that keeps one connection to a central alarm panel. Bound clients get the
 * instance through CentralServiceBinder. startCentralConnection stores the central, interrupts any
 * running socket thread, builds a CommandController for the module type, creates the five data
 * managers and starts a new thread running CentralCommunicationRunnable, which is handed this
 * service. Callers add commands through writeToCentral or writeToCentralForPrivileges into a
 * thread-safe queue that getCommandQueue exposes. onDestroy interrupts the thread, then
 * unregisters the managers and the service from the default EventBus and drops every sticky event.
 */
package pl.bralelix.gxcontrol.features.central.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import io.noties.debug.Debug;

import java.net.InetSocketAddress;
import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.communication.Command;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Version;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.builder.UserCheckCommandBuilder;
import pl.bralelix.gxcontrol.features.central.communication.protocolController.CommandController;
import pl.bralelix.gxcontrol.features.central.service.manager.EventsDataManager;
import pl.bralelix.gxcontrol.features.central.service.manager.InputDataManager;
import pl.bralelix.gxcontrol.features.central.service.manager.NameCacheManager;
import pl.bralelix.gxcontrol.features.central.service.manager.OutputDataManager;
import pl.bralelix.gxcontrol.features.central.service.manager.TroubleDataManager;
import pl.bralelix.gxcontrol.features.central.service.message.ErrorMessage;
import pl.bralelix.gxcontrol.features.managment.CentralDataProvider;

public class CentralCommunicationService extends Service implements CentralDataProvider {

    /**
     * Set by startCentralConnection and updateCentral; getCentralVersion and
     * writeToCentralForPrivileges dereference it, so a connection must be started first. In
     * getCentralVersion a null central ends in the catch block and returns null.
     */
    protected Central central;
    /**
     * Holds at most one running connection thread and is null when none runs; closeSocketThread is
     * the only place that clears it.
     */
    private Thread socketThread;
    private NameCacheManager nameCacheManager;
    private InputDataManager inputDataManager;
    private OutputDataManager outputDataManager;
    private TroubleDataManager troubleDataManager;
    private EventsDataManager eventsDataManager;
    /**
     * A lock-free concurrent queue, so commands can be offered from any thread while another
     * thread takes them through getCommandQueue; it is unbounded and is not cleared when a
     * connection stops.
     */
    private final Queue<Command> commandQueue = new ConcurrentLinkedQueue<>();
    private CommandController commandController;

    private final IBinder mBinder = new CentralServiceBinder();


    /**
     * Returns the outer service itself, so a client bound in the same process calls its methods
     * directly.
     */
    public class CentralServiceBinder extends Binder {
        public CentralCommunicationService getService() {
            return CentralCommunicationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }


    /**
     * The field is cleared before the interrupt so the service no longer refers to the old thread.
     * interrupt only requests a stop and does not wait, so the old thread may still run briefly
     * after this returns.
     */
    private void closeSocketThread() {
        if (socketThread != null) {
            Thread tmpSocketThread = socketThread;
            socketThread = null;
            tmpSocketThread.interrupt();
        }
    }

    private void unregisterEventBus(){
        // The managers exist only once a connection was started.
        if (nameCacheManager != null) {
            nameCacheManager.unregisterEventBus();
            inputDataManager.unregisterEventBus();
            outputDataManager.unregisterEventBus();
            troubleDataManager.unregisterEventBus();
            eventsDataManager.unregisterEventBus();
        }
        // Checked first because the service may never have registered itself as a subscriber.
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // Clears every sticky event on the default bus, including names and errors posted by
        // handlers, so later subscribers receive nothing left over from this connection.
        EventBus.getDefault().removeAllStickyEvents();
    }

    @Override
    public void onDestroy() {
        // The thread is stopped before the managers leave the bus.
        closeSocketThread();
        unregisterEventBus();
        super.onDestroy();
    }

    /**
     * A null central posts a sticky LOST_CONNECTION error and returns without touching the stored
     * central, thread or managers.
     */
    public void startCentralConnection(Central central, InetSocketAddress inetSocketAddress) {
        if (central == null) {
            EventBus.getDefault().postSticky(new ErrorMessage(ErrorMessage.ErrorType.LOST_CONNECTION));
            return;
        }
        this.central = central;

        // Any previous thread is interrupted before its replacement starts, so at most one
        // connection thread is tracked.
        stopConnection();
        
        Version version = getCentralVersion();
        // The stored version's central type picks the module type. When getCentralVersion returns
        // null (database error) or fromInt yields null, the central's ETHM-A flag chooses between
        // ETHM_A and GPRS_A.
        Version.ModuleType type = version != null ? Version.ModuleType.fromInt(version.getCentralType()) : null;
        commandController = new CommandController(
                type != null ? type : central.isEthmA() ? Version.ModuleType.ETHM_A : Version.ModuleType.GPRS_A);
        
        // The managers are on the bus before the socket thread can receive the first frame.
        nameCacheManager = new NameCacheManager(this);
        inputDataManager = new InputDataManager(this);
        outputDataManager = new OutputDataManager(this);
        troubleDataManager = new TroubleDataManager(this);
        eventsDataManager = new EventsDataManager(this);

        // The runnable receives the service, the address, the central's IMEI or MAC and its code.
        // It copies these at start, so a later updateCentral does not change a running connection.
        this.socketThread = new Thread(new CentralCommunicationRunnable(this, inetSocketAddress, central.getImeiOrMac(), central.getCode()));
        socketThread.start();
    }

    /**
     * Gets central version; if the central has none, reads it from DB and adds a new one if not found there
     * @return central version, or null on database error
     */
    public Version getCentralVersion(){
        try {
            Version version = central.getVersion();
            // The database is only queried when the central object has no version attached.
            if(version == null){
                version = DatabaseHelper.getInstance(this).getVersionDao().getVersion(central);
                if(version == null){
                    // createVersion takes its id from the central's version, so that is set first.
                    central.setVersion(new Version(0,0,null, Version.ModuleType.GSM_X.getKey()));
                    DatabaseHelper.getInstance(this).getVersionDao().createVersion(
                            central.getVersion(),
                            central);
                    // Read back after creating, so the returned object is the stored row rather
                    // than the in-memory one.
                    version = DatabaseHelper.getInstance(this).getVersionDao().getVersion(central);
                }

                // Runs both when the version was found in the database and when it was just
                // created, linking the central row to it.
                DatabaseHelper.getInstance(this).getCentralsDao().updateCentralVersion(central, version);
            }
            return version;
        } catch (Exception e) {
            Debug.e("SQLite exception during getting central version", e);
            return null;
        }
    }

    public CommandController getCommandController() {
        return commandController;
    }

    /**
     * Does nothing when no thread is running.
     */
    public void stopConnection() {
        if (socketThread != null) {
            closeSocketThread();
        }
    }

    public Queue<Command> getCommandQueue() {
        return commandQueue;
    }

    /**
     * offer on this unbounded queue never blocks or rejects, so every command is queued even while
     * no connection thread runs.
     */
    public void writeToCentral(CentralCommand command) {
        commandQueue.offer(command);
    }

    /**
     * Needs a non-null central, because the privilege check is built for central.getUser().
     */
    public void writeToCentralForPrivileges() {
        commandQueue.offer(new UserCheckCommandBuilder()
                .readUserPrivilege(central.getUser()).build());
    }

    @Override
    public Central getCentral() {
        return central;
    }

    /**
     * Only swaps the reference; the running thread and the managers keep what they were given at
     * start.
     */
    public void updateCentral(Central central) {
        this.central = central;
    }
    /**
     * Requires startCentralConnection to have created the managers; only SQLException is caught,
     * so a null manager is not handled here.
     */
    public void clearTroubleNames() {
        try {
            troubleDataManager.clearTroubleNames();
        } catch (SQLException e) {
            Debug.e("SQLite exception during removing trouble names for central", e);
        }
    }

    /**
     * Same precondition as clearTroubleNames: the events manager must exist.
     */
    public void clearEventTexts() {
        try {
            eventsDataManager.clearEventsTexts();
        } catch (SQLException e) {
            Debug.e("SQLite exception during removing trouble names for central", e);
        }
    }

}
