/*
 * Builds the list of active troubles from the central's state report, attaches a text name to
 * each, and publishes the list once every name is known. A changed trouble checksum posts a sticky
 * FetchTroublesMessage(true). The state message then rebuilds the list, stores states and checksum
 * when they differ from the stored CRC, and queues troubles without a cached name. Missing names
 * are requested one at a time: each TroubleNameMessage fills in and stores a name, drops that
 * trouble from the pending map and sends the next request. Once the map is empty, TroubleMessage
 * and FetchTroublesMessage(false) are posted.
 */
package pl.bralelix.gxcontrol.features.central.service.manager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Crc;
import pl.bralelix.gxcontrol.database.domain.TroubleName;
import pl.bralelix.gxcontrol.database.domain.TroubleState;
import pl.bralelix.gxcontrol.features.central.communication.builder.ClearTroubleCommandBuilder;
import pl.bralelix.gxcontrol.features.central.communication.builder.TroubleTextReadCommandBuilder;
import pl.bralelix.gxcontrol.features.central.model.Trouble;
import pl.bralelix.gxcontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.gxcontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.gxcontrol.features.central.service.message.TroubleMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.ClearTroublesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.FetchTroublesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.crc.TroubleCrcMessage;
import pl.bralelix.gxcontrol.features.central.service.message.name.TroubleNameMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.TroubleStateMessage;
import pl.bralelix.gxcontrol.util.ByteUtils;

public class TroubleDataManager extends DataManager {

    private final List<Trouble> troubleList = new ArrayList<>();
    /**
     * Troubles still waiting for their text, keyed by trouble index; a repeated index replaces the
     * earlier entry.
     */
    private final HashMap<Integer, Trouble> troubleNamesIndexesToFetch = new HashMap<>();

    private final CentralCommunicationService service;
    private final DatabaseHelper databaseHelper;

    /**
     * Last checksum reported by the central; it starts at 0, so the first nonzero report always
     * starts a fetch.
     */
    private int newTroubleCrcChecksum;

    public TroubleDataManager(CentralCommunicationService service) {
        this.service = service;
        this.databaseHelper = DatabaseHelper.getInstance(service);
        registerEventBus();
    }

    @Subscribe
    public void onClearTroublesMessage(ClearTroublesMessage msg) {
        service.writeToCentral(new ClearTroubleCommandBuilder().clearTroubleMemory(service.getCentral().getUser()).build());
    }

    @Subscribe
    public void onTroubleCrcMessage(TroubleCrcMessage msg) {
        if (newTroubleCrcChecksum != msg.getTroubleCrcChecksum()) {
            newTroubleCrcChecksum = msg.getTroubleCrcChecksum();
            EventBus.getDefault().postSticky(new FetchTroublesMessage(true));
        }
    }

    @Subscribe
    public void onTroubleState(TroubleStateMessage msg) throws SQLException {
        Central central = service.getCentral();
        // Names are reloaded from the database before the list is built, so prepareTroubles sees
        // names stored by earlier fetches.
        List<TroubleName> centralTroubleNames = databaseHelper.getTroubleNamesDao().getTroubleNamesAllForCentral(central);
        central.setTroubleNameList(centralTroubleNames);

        // Only the visible list is cleared here; pending name requests are left as they are.
        troubleList.clear();
        prepareTroubles(msg.getTroubles());

        //CRC
        Crc crc = service.getCentral().getCrcForName("trouble");
        // States are replaced and the CRC saved only when the stored "trouble" CRC is missing or
        // differs from the last reported checksum; a null crc is passed on to the DAO as is.
        if (crc == null || crc.getChecksum() != newTroubleCrcChecksum) {
            databaseHelper.getTroubleSatesDao().clearTroubleStatesForCentral(central);
            databaseHelper.getTroubleSatesDao().addTroubleStatesForCentral(msg.getTroubles(), central);
            databaseHelper.getCrcDao().createOrUpdateCrc(crc, newTroubleCrcChecksum, "trouble", central);
        }

        trySendTroublesToFragment();
    }

    @Subscribe
    public void onTroubleName(TroubleNameMessage msg) throws SQLException {
        TroubleName name = new TroubleName();
        name.setCentral(service.getCentral());
        name.setText(msg.getName());
        name.setIndex(msg.getIndex());

        for (Trouble trouble : troubleList) {
            // The name is stored only if a listed trouble has this index, but it leaves the
            // pending map either way, so an unmatched reply still moves the request loop forward.
            if (trouble.getIndex().intValue() == name.getIndex()) {
                trouble.setName(name.getText());
                databaseHelper.getTroubleNamesDao().create(name);
                break;
            }
        }

        removeTroubleFromLocalList(name);
        trySendTroublesToFragment();
    }

    private void removeTroubleFromLocalList(TroubleName name) {
        // The removal by key inside the loop is followed at once by break, so the iterator is
        // never advanced after the map has changed.
        for (Trouble trouble : troubleNamesIndexesToFetch.values()) {
            if (trouble.getIndex().intValue() == name.getIndex()) {
                troubleNamesIndexesToFetch.remove(trouble.getIndex());
                break;
            }
        }
    }

    private void prepareTroubles(List<TroubleState> troubles) {
        for (TroubleState trouble : troubles) {
            // Only troubles with a nonzero trouble or memory value are listed; all-zero states are
            // skipped.
            if (trouble.getMemory() != 0 || trouble.getTrouble() != 0) {

                Trouble troubleEntity = new Trouble(trouble.getIndex());
                troubleEntity.updateFromState(trouble);

                if (!service.getCentral().containsTroubleNameForIndex(trouble.getIndex())) {
                    troubleNamesIndexesToFetch.put(trouble.getIndex(), troubleEntity);
                } else {
                    troubleEntity.setName(service.getCentral().getTroubleNameForIndex(trouble.getIndex()));
                }

                troubleList.add(troubleEntity);
            }
        }
    }

    private void trySendTroublesToFragment() {
        if (troubleNamesIndexesToFetch.isEmpty()) {
            EventBus.getDefault().postSticky(new TroubleMessage(troubleList));
            EventBus.getDefault().postSticky(new FetchTroublesMessage(false));
        }
        else {
            // A HashMap gives no defined order, so which pending trouble is asked for first is not
            // fixed; each reply triggers the next request.
            Map.Entry<Integer, Trouble> entry = troubleNamesIndexesToFetch.entrySet().iterator().next();
            Trouble trouble = entry.getValue();
            byte[] troubleTextBlock = prepareBytesForTroubleTextRead(trouble);
            writeTroubleTextRead(troubleTextBlock);
        }

    }

    private byte[] prepareBytesForTroubleTextRead(Trouble trouble) {
        // The current trouble value wins over the memory value when both are set.
        int value = trouble.getTrouble() != 0 ? trouble.getTrouble() : trouble.getMemory();
        byte[] valueByteBlock = ByteUtils.intToByteArray(value, 2);

        byte[] partialCommand = new byte[4];
        // The index goes out high byte first: e.g. index 300 gives 1 and 44, followed by the two
        // value bytes.
        partialCommand[0] = (byte) (trouble.getIndex() / 256);
        partialCommand[1] = (byte) (trouble.getIndex() % 256);
        partialCommand[2] = valueByteBlock[0];
        partialCommand[3] = valueByteBlock[1];

        return partialCommand;
    }

    private void writeTroubleTextRead(byte[] partialCommand) {
        service.writeToCentral(new TroubleTextReadCommandBuilder().readTroubleText(partialCommand).build());
    }

    public void clearTroubleNames() throws SQLException {
        Central central = service.getCentral();
        // After clearing, the list is reloaded so the central's in-memory names match what the
        // database now holds.
        databaseHelper.getTroubleNamesDao().clearTroubleNamesForCenteral(central);
        List<TroubleName> centralTroubleNames = databaseHelper.getTroubleNamesDao().getTroubleNamesAllForCentral(central);
        central.setTroubleNameList(centralTroubleNames);
    }
}
