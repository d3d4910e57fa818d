/*
 * A bound Android service that owns at most one worker thread running the server exchange. Clients
 * bind, get the instance through the binder and call obtainCentralConnection, which interrupts any
 * previous thread before starting a new one. Destroying the service interrupts the thread too, and
 * the runnable calls stopSelf when it finishes or fails.
 */
package pl.bralelix.gxcontrol.features.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import io.noties.debug.Debug;

import pl.bralelix.gxcontrol.app.Config;
import pl.bralelix.gxcontrol.database.domain.Central;

public class ServerCommunicationService extends Service {

    /**
     * Null when no exchange is running, or after its thread has been interrupted.
     */
    private Thread socketThread;
    private final IBinder mBinder = new ServerServiceBinder();

    /**
     * The central most recently passed to obtainCentralConnection.
     */
    protected Central central;

    public class ServerServiceBinder extends Binder {
        public ServerCommunicationService getService() {
            return ServerCommunicationService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private void closeSocketThread() {
        try {
            if (socketThread != null) {
                // The field is cleared before the interrupt so that later calls see no running
                // thread. interrupt only sets a flag; the runnable stops at its next check or
                // blocking call.
                final Thread temp = socketThread;
                socketThread = null;
                temp.interrupt();
            }
        } catch (Exception e) {
            Debug.e("Error during socket closing.", e);
        }
    }

    @Override
    public void onDestroy() {
        Debug.d();

        closeSocketThread();
    }

    public void obtainCentralConnection(final Central central) {
        this.central = central;

        // The old thread is interrupted but not joined, so it can run briefly alongside the new
        // one.
        stopConnection();

        // Every new exchange starts from the configured default address.
        socketThread = new Thread(new ServerCommunicationRunnable(this, Config.CENTRALS_SERVER_ADDRESS,
                central.getImeiOrMac(), central.getCode()));

        socketThread.start();
    }

    public void stopConnection(){

        if (socketThread != null){
            closeSocketThread();
        }
    }
}
