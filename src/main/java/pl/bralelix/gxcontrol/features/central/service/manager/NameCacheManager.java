/*
 * Keeps the central's input, output and user names in step with the database by comparing
 * checksums. When a NameCrcMessage arrives, a component is queued into one shared name read
 * command if its stored CRC is missing, has a different checksum or has an empty name list. Its
 * new checksum is then recorded in expectedNameMessages. Other components are republished from the
 * cache as sticky messages. Incoming name messages are gathered until the controller's count is
 * reached, then saved with their CRC, and the component is dropped from the expected map.
 * NamesFetchedMessage is posted each time that map is found empty.
 */
package pl.bralelix.gxcontrol.features.central.service.manager;

import io.noties.debug.Debug;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Crc;
import pl.bralelix.gxcontrol.database.domain.InputName;
import pl.bralelix.gxcontrol.database.domain.Name;
import pl.bralelix.gxcontrol.database.domain.OutputName;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.builder.NameReadCommandBuilder;
import pl.bralelix.gxcontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.gxcontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.gxcontrol.features.central.service.message.action.NamesFetchedMessage;
import pl.bralelix.gxcontrol.features.central.service.message.crc.NameCrcMessage;
import pl.bralelix.gxcontrol.features.central.service.message.name.InputNamesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.name.OutputNamesMessage;
import pl.bralelix.gxcontrol.features.central.service.message.name.UserNamesMessage;

public class NameCacheManager extends DataManager{

    private static final int MAX_INPUTS_PER_GROUP = 16;
    private static final int MAX_OUTPUTS_PER_GROUP = 16;
    /**
     * The name handlers accept only group indices 0 to 3, and cached names are republished as
     * group 0.
     */
    private static final int FIRST_GROUP = 0;
    private static final int SECOND_GROUP = 1;
    private static final int THIRD_GROUP = 2;
    private static final int FOURTH_GROUP = 3;

    private final CentralCommunicationService service;
    private final DatabaseHelper databaseHelper;

    /**
     * Maps a component name ("input", "output" or "user") to the checksum the central reported,
     * for each component whose names were requested but not yet saved; the fetch-finished check
     * waits for this map to empty.
     */
    private HashMap<String, Integer> expectedNameMessages = new HashMap<>();
    /**
     * Input names gathered across group messages until their count reaches the controller's input
     * number.
     */
    private List<InputName> inputNameGroups = new ArrayList<>();
    private List<OutputName> outputNameGroups = new ArrayList<>();

    public NameCacheManager(CentralCommunicationService service) {
        this.service = service;
        this.databaseHelper = DatabaseHelper.getInstance(service);
        registerEventBus();
    }

    @Subscribe
    public void onCentralEvent(NameCrcMessage message) {
        final NameReadCommandBuilder nameReadCommandBuilder = new NameReadCommandBuilder(service.getCommandController());
        for (Crc crcToUpdate : message.getNameCrcList()) {
            final Crc registeredCrc = service.getCentral().getCrcForName(crcToUpdate.getName());
            // A component is read again when nothing is stored for it or requireCrcUpdate says so;
            // otherwise its cached names are republished, unless a read for it is still pending.
            if (registeredCrc == null || requireCrcUpdate(registeredCrc, crcToUpdate)) {
                addDataToReadNamesCommand(crcToUpdate, nameReadCommandBuilder);
            } else if (!expectedNameMessages.containsKey(registeredCrc.getName())) {
                postNameData(registeredCrc.getName());
            }
        }
        // Checked before sending, so when every component is already cached the finished message
        // goes out at once.
        checkIfNamesFetchFinished();
        final CentralCommand centralCommand = nameReadCommandBuilder.build();
        // The command is written only if at least one component was queued into it.
        if (centralCommand.getData().length > 0) {
            service.writeToCentral(centralCommand);
        }
    }

    @Subscribe
    public void onOutputNameMessage(OutputNamesMessage msg) {
        int groupToRead = msg.getGroupIndex();
        // Group indices outside 0 to 3 add nothing, but the count check below still runs.
        if (groupToRead == FIRST_GROUP ||
                groupToRead == SECOND_GROUP ||
                groupToRead == THIRD_GROUP ||
                groupToRead == FOURTH_GROUP) {
            outputNameGroups.addAll(msg.getOutputComponents());
        }
        // Saves once the collected count equals the controller's output number; the full list is
        // then let go, so names that come again are collected afresh.
        if (outputNameGroups.size() == service.getCommandController().getController().getOutputNumber()) {
            onNameComponentChange("output", null, null, outputNameGroups);
            outputNameGroups = new ArrayList<>();
        }
    }

    @Subscribe
    public void onUserNameMessage(UserNamesMessage msg) {
        onNameComponentChange("user", msg.getUserComponents(), null, null);
    }

    @Subscribe
    public void onInputNameMessage(InputNamesMessage msg) {
        int groupToRead = msg.getGroupIndex();
        if (groupToRead == FIRST_GROUP ||
                groupToRead == SECOND_GROUP ||
                groupToRead == THIRD_GROUP ||
                groupToRead == FOURTH_GROUP) {
            inputNameGroups.addAll(msg.getInputComponents());
        }
        // The count must match exactly: e.g. if the controller has 48 inputs and they arrive as
        // three groups of 16, the save happens when the third group lands.
        if (inputNameGroups.size() == service.getCommandController().getController().getInputsNumber()) {
            onNameComponentChange("input", null, inputNameGroups, null);
            inputNameGroups = new ArrayList<>();
        }
    }

    /**
     * Saves only components that have a pending entry in expectedNameMessages. The first non-null
     * list, checked in the order user, input, output, decides which DAO stores the names.
     */
    private void onNameComponentChange(String componentContainer,
                                       List<Name> userNameList,
                                       List<InputName> inputList,
                                       List<OutputName> outputList) {
        if (expectedNameMessages.containsKey(componentContainer)) {
            Crc crc = service.getCentral().getCrcForName(componentContainer);
            try {
                // The checksum saved is the one recorded when the read was queued, not one derived
                // from the names themselves.
                databaseHelper.getCrcDao().createOrUpdateCrc(crc, expectedNameMessages.get(componentContainer).intValue(), componentContainer, service.getCentral());
                // When no CRC was registered before, the lookup is repeated after the save so the
                // names are stored against the newly saved entry.
                if (crc == null) {
                    crc = service.getCentral().getCrcForName(componentContainer);
                }
                if (userNameList != null) {
                    databaseHelper.getNamesDao().createOrUpdateNames(crc, userNameList);
                } else if (inputList != null) {
                    databaseHelper.getInputNamesDao().createOrUpdateInputNames(crc, inputList);
                } else {
                    databaseHelper.getOutputNameDao().createOrUpdateOutputNames(crc, outputList);
                }
            } catch (SQLException e) {
                // A failed save is only logged; the expectation is still removed below, so the
                // fetch can still finish.
                Debug.e(componentContainer + " SQLException" , e);
            }
            removeExpectedNameMessage(componentContainer);
            checkIfNamesFetchFinished();
        }
    }

    private void removeExpectedNameMessage(String name) {
        expectedNameMessages.remove(name);
    }

    private void addExpectedNameMessage(String name, Integer checksum) {
        // If a component is queued again before its names arrive, the first checksum recorded for
        // it is kept.
        if (!expectedNameMessages.containsKey(name)) {
            expectedNameMessages.put(name, checksum);
        }
    }

    private void checkIfNamesFetchFinished() {
        if (expectedNameMessages.isEmpty()) {
            EventBus.getDefault().post(new NamesFetchedMessage());
        }
    }

    private boolean requireCrcUpdate(Crc registeredCrc, Crc crcToUpdate) {
        // True when the checksum changed or the stored list for that component is empty; e.g.
        // "user" with a matching checksum of 7 but no stored names still returns true, forcing a
        // re-read.
        return registeredCrc.getChecksum() != crcToUpdate.getChecksum()
                || (!"input".equals(registeredCrc.getName()) && !"output".equals(registeredCrc.getName())
                && registeredCrc.getNameList().size() == 0)
                || ("input".equals(registeredCrc.getName()) && registeredCrc.getInputList().size() == 0)
                || ("output".equals(registeredCrc.getName()) && registeredCrc.getOutputList().size() == 0);
    }

    private void addDataToReadNamesCommand(Crc crcToUpdate, NameReadCommandBuilder builder) {
        // Names other than these three queue no read.
        switch (crcToUpdate.getName()) {
            case "output": builder.readOutputs(); break;
            case "input": builder.readInputs(); break;
            case "user": builder.readUserNames(); break;
        }
        // Trouble names are cleared through the service each time any name read is queued.
        service.clearTroubleNames();
        addExpectedNameMessage(crcToUpdate.getName(), crcToUpdate.getChecksum());
    }

    private void postNameData(String componentName) {
        // Only called for a component whose CRC was found registered, so the lookup is not null
        // here.
        final Crc registeredCrc = service.getCentral().getCrcForName(componentName);
        switch (registeredCrc.getName()) {
            case "output" :
                // Copies of the cached lists are posted sticky, so subscribers that register later
                // still get them; cached input and output names go out as a single group 0
                // message.
                EventBus.getDefault().postSticky(new OutputNamesMessage(new ArrayList<>(registeredCrc.getOutputList()), FIRST_GROUP));
                break;
            case "input":
                EventBus.getDefault().postSticky(new InputNamesMessage(new ArrayList<>(registeredCrc.getInputList()), FIRST_GROUP));
                break;
            case "user":
                EventBus.getDefault().postSticky(new UserNamesMessage(new ArrayList<>(registeredCrc.getNameList())));
                break;
        }
        removeExpectedNameMessage(componentName);
    }
}
