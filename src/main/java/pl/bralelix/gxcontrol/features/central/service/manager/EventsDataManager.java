/*
 * Keeps one central's events in a list, in step with the central and the local database, and
 * publishes them with their texts over EventBus. New newest-index and initial-states messages
 * start fetching top events, and FetchBottomEvents loads older ones from the database or asks the
 * central for them. Each EventsStateMessage reply is saved to the database and collected in the
 * top or bottom buffer, which finishEventsFetching merges into the list. Publishing waits until
 * every event code has a text and requests any missing ones first. After the first publish, a
 * 15-second main-thread loop re-reads events whose monitoring state is 15.
 */
package pl.bralelix.gxcontrol.features.central.service.manager;

import android.os.Handler;
import android.os.Looper;

import io.noties.debug.Debug;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.database.domain.Event;
import pl.bralelix.gxcontrol.database.domain.EventText;
import pl.bralelix.gxcontrol.features.central.communication.CentralCommand;
import pl.bralelix.gxcontrol.features.central.communication.builder.EventReadCommandBuilder;
import pl.bralelix.gxcontrol.features.central.communication.builder.EventTextReadCommandBuilder;
import pl.bralelix.gxcontrol.features.central.model.EventDetail;
import pl.bralelix.gxcontrol.features.central.service.CentralCommunicationService;
import pl.bralelix.gxcontrol.features.central.service.manager.abs.DataManager;
import pl.bralelix.gxcontrol.features.central.service.message.EndOfEventsMessage;
import pl.bralelix.gxcontrol.features.central.service.message.EventDetailsMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.EventTopRefresh;
import pl.bralelix.gxcontrol.features.central.service.message.action.FetchBottomEvents;
import pl.bralelix.gxcontrol.features.central.service.message.action.InitialStatesFetched;
import pl.bralelix.gxcontrol.features.central.service.message.action.ResetNewEventCount;
import pl.bralelix.gxcontrol.features.central.service.message.name.EventTextMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.EventsStateMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.NewEventCountMessage;
import pl.bralelix.gxcontrol.features.central.service.message.state.NewestEventIndexMessage;

public class EventsDataManager extends DataManager {

    /**
     * Events are read from the central at most 40 at a time. When a multi-event read would start
     * at 0, fetchEvents starts it at 4096 instead, and areAllEventsFetched treats 4096 listed
     * events as the whole log.
     */
    private static final int MAX_EVENT_INDEX = 4096;
    private static final int EVENTS_PART_SIZE = 40;
    private final CentralCommunicationService service;
    private final DatabaseHelper databaseHelper;
    /**
     * Merged list: top fetches are inserted at the front and bottom fetches appended, and an index
     * already present is replaced in place rather than duplicated.
     */
    private final List<Event> events = new ArrayList<>();
    /**
     * Replies collected during a top or bottom fetch; finishEventsFetching merges and clears both
     * buffers.
     */
    private final List<Event> fetchedTopEvents = new ArrayList<>();
    private final List<Event> fetchedBottomEvents = new ArrayList<>();
    /**
     * Indexes of listed events with monitoring state 15 on either channel, rebuilt on each pass of
     * the periodic check.
     */
    private final List<Integer> unmonitoredEventIndexes = new ArrayList<>();
    /**
     * Event codes whose texts were requested from the central but have not arrived yet; while this
     * list is non-empty, publishing is held back.
     */
    private final List<Integer> remainingEventCodes = new ArrayList<>();
    /**
     * Texts by event code, loaded from the database at start and extended by EventTextMessage.
     */
    private HashMap<Integer, EventText> eventTexts = new HashMap<>();
    private boolean fetchingTopEvents;
    private boolean fetchingBottomEvents;
    private boolean isFetchingUnmonitoredEvents;
    /**
     * Set when an unmonitored-event reply shows neither channel at state 15; it lets the next
     * fetchUnmonitoredEvents round request more than one event.
     */
    private boolean fetchAllUnmonitored;
    /**
     * Last index reported by NewestEventIndexMessage; the newest stored event is taken to be the
     * one below it.
     */
    private int firstEmptyEventIndex;
    private boolean initialStatesFetched;
    private boolean initialEventsFetched;
    private boolean oldEventsLoadingPossible = true;
    private boolean startCheckingUnmonitoredEvents = true;
    /**
     * These counters pair the single-event reads made by fetchUnmonitoredEvents with their
     * replies; when the two counts match, the round is over.
     */
    int numberOfUnmonitoredEventsRequested = 0;
    int numberOfUnmonitoredEventsFetched = 0;

    public EventsDataManager(CentralCommunicationService service) {
        this.service = service;
        this.databaseHelper = DatabaseHelper.getInstance(service);
        registerEventBus();
        // Texts load synchronously here, so codes already stored in the database need no text
        // request from the central.
        loadEventTextsFromDB();
    }

    private void fetchInitialDbEvents() {
        // Without a stored first event address there is no saved state, so nothing is loaded;
        // database failures are only logged and leave the bottom buffer unchanged.
        if (service.getCentral().getFirstEventAddress() != null) {
            try {
                List<Event> eventsPart = databaseHelper.getEventsDao().getEventsPartFromDatabase(service.getCentral(), EVENTS_PART_SIZE,
                        service.getCentral().getFirstEventAddress());
                // The saved part goes into the bottom buffer, so it joins the end of the list when
                // the pending top fetch finishes.
                fetchedBottomEvents.addAll(eventsPart);
            } catch (Exception e) {
                Debug.e("Initial events loading failed", e);
            }
        }
    }

    @Subscribe
    public void onNewEventIndexMessage(NewestEventIndexMessage message) {
        // Repeated reports of the same index are ignored. Before initial states arrive the index
        // is only stored, and onInitialStatesFetchedMessage acts on it later.
        if (!message.getEventIndex().equals(firstEmptyEventIndex)) {
            firstEmptyEventIndex = message.getEventIndex();
            if (initialStatesFetched) {
                // The Integer address is unboxed to compare with the int field, so the check is by
                // value; a fetch starts only when the stored address is missing or differs.
                if (service.getCentral().getFirstEventAddress() == null || service.getCentral().getFirstEventAddress() != firstEmptyEventIndex) {
                    EventBus.getDefault().post(new EventTopRefresh());

                    fetchTopEvents();
                }
            }
        }
    }

    @Subscribe
    public void onResetNewEventCountMessage(ResetNewEventCount message) {
        resetEventCountForCentral();
    }

    @Subscribe
    public void onStopRefreshingBottomMessage(EndOfEventsMessage message) {
        fetchingBottomEvents = false;
    }

    @Subscribe
    public void onEventsStateMessage(EventsStateMessage message) throws SQLException {
        //write to DB
        databaseHelper.getEventsDao().createOrUpdateEventsForCentral(message.getEventList(), service.getCentral());

        // Replies to single-event re-reads of unmonitored events only refresh the monitoring
        // states of the matching listed event, taken from the first returned event. They never
        // enter the buffers.
        if (isFetchingUnmonitoredEvents) {
            numberOfUnmonitoredEventsFetched++;
            for (Event event : events) {
                // This is checked once per listed event, but always against the same reply, so
                // with a non-empty list it sets the flag whenever neither channel of the returned
                // event is at 15.
                if (!(message.getEventList().get(0).getMonitoringStateS1() == 15 || message.getEventList().get(0).getMonitoringStateS2() == 15)) {
                    fetchAllUnmonitored = true;
                }
                if (event.getIndex().equals(message.getEventList().get(0).getIndex())) {
                    event.setMonitoringStateS1(message.getEventList().get(0).getMonitoringStateS1());
                    event.setMonitoringStateS2(message.getEventList().get(0).getMonitoringStateS2());
                }
            }

            sendEventsToPresenter();

            // After the last requested reply the counter resets, so the next periodic pass may
            // start another round.
            if (numberOfUnmonitoredEventsFetched == numberOfUnmonitoredEventsRequested) {
                isFetchingUnmonitoredEvents = false;
                numberOfUnmonitoredEventsFetched = 0;
            }

        } else {
            if (fetchingTopEvents) {
                Central central = service.getCentral();
                // New top events add to the unread counter, which starts from zero when null; for
                // example, 5 unread plus a reply of 3 events stores 8.
                central.setUnreadEventsCount(central.getUnreadEventsCount() != null ?
                        central.getUnreadEventsCount() + message.getEventList().size() : message.getEventList().size());
                updateCentral(central);
                fetchedTopEvents.addAll(message.getEventList());
                finishEventsFetching();
            }

            // finishEventsFetching clears both flags and only fetchTopEvents may set one again, so
            // after the top branch ran this branch is skipped for the same message.
            if (fetchingBottomEvents) {
                fetchedBottomEvents.addAll(message.getEventList());
                finishEventsFetching();
            }
        }
    }

    @Subscribe
    public void onInitialStatesFetchedMessage(InitialStatesFetched initialStatesFetched) {
        // Only the first message counts, so the initial top fetch and publish happen once.
        if (!this.initialStatesFetched) {
            this.initialStatesFetched = true;
            if (service.getCentral().getFirstEventAddress() == null || service.getCentral().getFirstEventAddress() != firstEmptyEventIndex) {
                fetchTopEvents();
            }
            // Publishing runs even if the top fetch was skipped; when all texts are known, this
            // also starts the unmonitored-event check.
            sendEventsToPresenter();
        }
    }

    @Subscribe
    public void onEventTextMessage(EventTextMessage message) throws SQLException {
        // Each text is saved to the database, and the cache keeps the first text seen for a code.
        // The code leaves the pending list, so publishing can go ahead once none remain.
        for (EventText eventText : message.getEventTexts()) {
            databaseHelper.getEventTextDao().addOrCreateEventTextForCentral(service.getCentral(), eventText);
            if (!eventTexts.containsKey(eventText.getEventCode())) {
                eventTexts.put(eventText.getEventCode(), eventText);
            }
            remainingEventCodes.remove(eventText.getEventCode());
        }
        sendEventsToPresenter();
    }

    private void updateCentral(Central central) {
        try {
            // A central with no version, or one without an id, gets its version from the database
            // before the update; any failure is logged, and the in-memory central keeps its
            // changes.
            if (central.getVersion() == null || central.getVersion().getId() == null) {
                central.setVersion(databaseHelper.getVersionDao().getVersion(central));
            }
            databaseHelper.getCentralsDao().update(central);
        } catch (Exception e) {
            Debug.e("Failed to update central.", e);
        }
    }

    private void updateNewestEventAddress(Central central) {
        // Records the front of the list as the stored first event address, so the list must not be
        // empty.
        central.setFirstEventAddress(events.get(0).getIndex());
        updateCentral(central);
    }

    private void resetEventCountForCentral() {
        Central central = service.getCentral();
        central.setUnreadEventsCount(0);
        updateCentral(central);
    }

    private void loadEventTextsFromDB() {
        List<EventText> fetchedTexts = loadInitialEventTexts();
        for (EventText text : fetchedTexts) {
            eventTexts.put(text.getEventCode(), text);
        }
    }

    /**
     * Any failure while loading yields an empty list, so every code will be requested from the
     * central instead.
     */
    private List<EventText> loadInitialEventTexts() {
        try {
            return new ArrayList<>(databaseHelper.getEventTextDao().getAllEventTexts(service.getCentral()));

        } catch (Exception ignored) {
            return new ArrayList<>();
        }
    }

    private void sendEventsToPresenter() {
        // Publishing happens only when every listed code has a cached text. Otherwise
        // checkForRemainingEventCodes has already asked for the texts, and onEventTextMessage
        // calls back here.
        if (checkForRemainingEventCodes()) {
            List<EventDetail> eventDetails = new ArrayList<>();
            for (Event event : events) {
                EventDetail eventDetail = new EventDetail(event.getIndex());
                eventDetail.updateFromState(event);
                EventText eventText = eventTexts.get(event.getCode());
                eventDetail.setText(eventText.getText());
                eventDetail.setType(eventText.getEventType());
                eventDetails.add(eventDetail);
            }
            // The periodic unmonitored check starts once, on the first successful publish.
            if (startCheckingUnmonitoredEvents) {
                checkUnmonitoredEvents();
            }
            if (eventDetails.size() > 0) {
                EventBus.getDefault().postSticky(new EventDetailsMessage(eventDetails));
            }
            // The unread count is posted on every publish, with null sent as 0.
            NewEventCountMessage newEventCountMessage = new NewEventCountMessage(service.getCentral().getUnreadEventsCount() != null ?
                    service.getCentral().getUnreadEventsCount() : 0);
            EventBus.getDefault().post(newEventCountMessage);
        }
    }

    private List<Event> fetchEventsPartFromDb() {
        try {
            // Reads the database copy of the last listed event, then a part of up to 40 events
            // starting at its index minus one.
            Event lastEvent = databaseHelper.getEventsDao().getEvent(service.getCentral(), events.get(events.size() - 1).getIndex());
            List<Event> eventsPartFromDatabase = databaseHelper.getEventsDao().getEventsPartFromDatabase(service.getCentral(), EVENTS_PART_SIZE, lastEvent.getIndex() - 1);
            // With fewer than 40 listed events, the shortfall is filled straight into the list
            // rather than the returned part; for example, 25 listed events ask for 15.
            if (events.size() < EVENTS_PART_SIZE) {
                events.addAll(databaseHelper.getEventsDao().getEventsPartFromDatabaseIfLooped(service.getCentral(), EVENTS_PART_SIZE - events.size(), lastEvent.getIndex() - 1));
            }

            return eventsPartFromDatabase;

        } catch (Exception ignored) {
            // Any failure, such as an empty list or a missing database event, gives an empty part.
            return new ArrayList<>();
        }
    }

    private void fetchEvents(int numberOfEvents, int firstEventIndex) {
        // Example: fetchEvents(60, 0) reads 40 events starting at 4096, while fetchEvents(1, 0)
        // reads one event at 0.
        int eventsToRead = Math.min(numberOfEvents, EVENTS_PART_SIZE);

        int firstIndexToCheck = ((firstEventIndex == 0) && eventsToRead > 1) ? MAX_EVENT_INDEX : firstEventIndex;

        CentralCommand cmd = new EventReadCommandBuilder()
                .readEvents(firstIndexToCheck, eventsToRead)
                .build();

        service.writeToCentral(cmd);
    }

    @Subscribe
    public void fetchBottomEvents(FetchBottomEvents fetchBottomEvents) {
        // Only one bottom fetch runs at a time; EndOfEventsMessage or a completed merge clears the
        // flag.
        if (fetchingBottomEvents) {
            return;
        }

        try {
            Integer firstIndexToCheck = events.get(events.size() - 1).getIndex();
            // If the database has no usable event just below the oldest listed one, 40 events are
            // requested from the central and the reply goes through the bottom buffer. An empty
            // list makes the lookup above throw, and that is only logged.
            Event event = databaseHelper.getEventsDao().getEvent(service.getCentral(), firstIndexToCheck - 1);
            if (event == null || event.getCode() == null) {
                fetchingBottomEvents = true;
                fetchEvents(EVENTS_PART_SIZE, firstIndexToCheck);
                return;
            }

            //check if there are any events to fetch
            if (!oldEventsLoadingPossible || fetchingTopEvents || fetchingBottomEvents) {
                // Older events are not loaded from the database once its end was reached or while
                // a top fetch runs.
                return;
            }
            fetchingBottomEvents = true;

            List<Event> eventsPartFromDb = fetchEventsPartFromDb();

            //check if there are no holes in fetched events and fix if necessary
            Integer holeIndex = findHoleInEventList(eventsPartFromDb);
            // With a gap at position i, only the contiguous events before it are kept, and the
            // central is asked for the rest of the 40 from the index after the gap; for example,
            // 10 kept events ask for 30.
            if (holeIndex != null) {
                fetchedBottomEvents.addAll(eventsPartFromDb.subList(0, holeIndex));
                fetchEvents(EVENTS_PART_SIZE - fetchedBottomEvents.size(), eventsPartFromDb.get(holeIndex).getIndex());
            } else {    //fetch events normally
                fetchedBottomEvents.addAll(eventsPartFromDb);
                // Events still at monitoring state 15 are re-read from the central, starting at
                // the part's first index.
                if (containsUnmonitoredEvents(fetchedBottomEvents)) {
                    fetchEvents(eventsPartFromDb.size(), eventsPartFromDb.get(0).getIndex());
                }
                // A short part means the database ran out, so unless 4096 events are already
                // listed, the central is asked for 40 more from the last index read.
                if (eventsPartFromDb.size() < EVENTS_PART_SIZE && !areAllEventsFetched()) {
                    fetchEvents(EVENTS_PART_SIZE, eventsPartFromDb.size() > 0 ? eventsPartFromDb.get(eventsPartFromDb.size() - 1).getIndex()
                            : events.get(events.size() - 1).getIndex());
                } else {
                    // A short part reaching this branch means all 4096 events are listed, so
                    // loading from the database stops for good.
                    if (eventsPartFromDb.size() < EVENTS_PART_SIZE) {
                        Debug.d("Reached end of events in DB.");
                        oldEventsLoadingPossible = false;
                    }
                    // A complete part is merged straight into the list without waiting for a
                    // central reply, then published.
                    events.addAll(fetchedBottomEvents);
                    fetchedBottomEvents.clear();
                    fetchingBottomEvents = false;
                    sendEventsToPresenter();
                }
            }
        } catch (Exception e) {
            Debug.e(e);
        }
    }

    private boolean checkForRemainingEventCodes() {
        // Events without a code are dropped from the list as a side effect; i steps back so the
        // element shifted into the removed slot is still checked.
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).getCode() == null) {
                events.remove(i);
                i--;
                continue;
            }
            if (!eventTexts.containsKey(events.get(i).getCode()) && !remainingEventCodes.contains(events.get(i).getCode())) {
                remainingEventCodes.add(events.get(i).getCode());
            }
        }
        // Returns false after requesting texts, so callers hold back publishing until
        // EventTextMessage arrives.
        if (remainingEventCodes.size() > 0) {
            writeForEventText();
            return false;
        } else {
            return true;
        }
    }

    private void writeForEventText() {
        // One command asks for all pending codes at once; the pending list is left intact and
        // shrinks only as texts arrive.
        CentralCommand eventTextCmd = new EventTextReadCommandBuilder()
                .readEventTexts(remainingEventCodes)
                .build();

        service.writeToCentral(eventTextCmd);
    }

    private void checkUnmonitoredEvents() {
        // The loop runs on the main thread, starting at once. Each pass rebuilds the state-15
        // index list and starts a new round only when none is in flight.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check ends with the manager, once it has left the bus.
                if (!EventBus.getDefault().isRegistered(EventsDataManager.this)) return;
                unmonitoredEventIndexes.clear();
                for (int i = 0; i < events.size(); i++) {
                    if (events.get(i).getCode() != null) {
                        if ((events.get(i).getMonitoringStateS1() == 15 || events.get(i).getMonitoringStateS2() == 15)
                                && !unmonitoredEventIndexes.contains(events.get(i).getIndex())) {
                            unmonitoredEventIndexes.add(events.get(i).getIndex());
                        }
                    }
                }
                if (unmonitoredEventIndexes.size() > 0 && !isFetchingUnmonitoredEvents) {
                    fetchUnmonitoredEvents(unmonitoredEventIndexes);
                }
                // The runnable reposts itself, so the check runs for as long as the manager is on
                // the bus.
                handler.postDelayed(this, 15 * 1000);
            }
        }, 0);
        // Cleared so that sendEventsToPresenter never starts a second loop.
        startCheckingUnmonitoredEvents = false;
    }

    private void fetchUnmonitoredEvents(List<Integer> unmonitoredEventsIds) {
        numberOfUnmonitoredEventsRequested = 0;
        // Walks the list from the end, requesting one event at index + 1 per entry. Without
        // fetchAllUnmonitored it stops after the first request; with it, it stops after the 11th,
        // because the check follows the increment.
        for (int i = unmonitoredEventsIds.size() - 1; i >= 0; i--) {
            isFetchingUnmonitoredEvents = true;
            numberOfUnmonitoredEventsRequested++;
            fetchEvents(1, unmonitoredEventsIds.get(i) + 1);
            if (!fetchAllUnmonitored || numberOfUnmonitoredEventsRequested > 10) {
                break;
            }
        }
        // The flag covers only one round, so a new reply must set it again.
        fetchAllUnmonitored = false;
    }

    private boolean containsUnmonitoredEvents(List<Event> events) {
        for (Event event : events) {
            if (event.getCode() != null) {
                if (event.getMonitoringStateS1() == 15 || event.getMonitoringStateS2() == 15) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the position of the first event whose index differs by more than 1 from the one
     * before it, or null; for indexes 100, 99, 97, 96 it returns 2. The list must not be empty.
     */
    private Integer findHoleInEventList(List<Event> events) {
        int firstElement = events.get(0).getIndex();
        for (int i = 1; i < events.size() - 1; i++) {
            int checkedElement = events.get(i).getIndex();
            if (Math.abs(firstElement - checkedElement) > 1) {
                return i;
            }
            firstElement = checkedElement;
        }
        return null;
    }

    private boolean areAllEventsFetched() {
        return events.size() == MAX_EVENT_INDEX;
    }

    private void fetchTopEvents() {
        // Nothing starts while either fetch is in flight or when getUser() returns null.
        if (fetchingTopEvents || fetchingBottomEvents || getUser() == null) {
            return;
        }
        fetchingTopEvents = true;

        int firstIndexToCheck;
        int numberOfEvents = EVENTS_PART_SIZE;

        // With nothing listed and no stored address, the default 40 events are read starting at
        // firstEmptyEventIndex.
        if (events.size() != 0 || service.getCentral().getFirstEventAddress() != null) {
            firstIndexToCheck = events.size() == 0 ? service.getCentral().getFirstEventAddress() : events.get(0).getIndex();
            // Counts the gap between the newest central event and the newest known one;
            // firstEmptyEventIndex 120 and a known index 100 give abs(119 - 100) = 19 events,
            // which fetchEvents caps at 40.
            numberOfEvents = Math.abs(getFirstNonEmptyEventIndex() - firstIndexToCheck);

            //fetching events from previously saved state
            if (!initialEventsFetched && numberOfEvents < EVENTS_PART_SIZE) {
                // Only on the first top fetch, and only when the gap fits in one part, are saved
                // events loaded into the bottom buffer to be merged with the reply.
                fetchInitialDbEvents();
            }
        }

        fetchEvents(numberOfEvents, firstEmptyEventIndex);
        initialEventsFetched = true;
    }

    private void finishEventsFetching() {
        // Top events merge before bottom ones; the list is then published and its front saved as
        // the first event address, which needs a non-empty list.
        addAllTopWithoutDuplicates();
        addAllBottomWithoutDuplicates();
        sendEventsToPresenter();
        updateNewestEventAddress(service.getCentral());
        fetchedTopEvents.clear();
        fetchedBottomEvents.clear();
        fetchingBottomEvents = false;
        fetchingTopEvents = false;

        // Repeats the top fetch until the front of the list sits at firstEmptyEventIndex - 1, so
        // gaps larger than 40 are filled over several replies.
        if (!events.get(0).getIndex().equals(getFirstNonEmptyEventIndex())) {
            fetchTopEvents();
        }
    }

    private void addAllTopWithoutDuplicates() {
        if (fetchedTopEvents.size() == 0) return;
        // Iterating from the end while inserting at 0 keeps the buffer's order at the front; for a
        // buffer [A, B] with new indexes, B is inserted first, then A before it.
        for (int i = fetchedTopEvents.size() - 1; i >= 0; i--) {
            Integer index = getEventIndex(fetchedTopEvents.get(i).getIndex());
            if (index != null) {
                events.set(index, fetchedTopEvents.get(i));
            } else {
                events.add(0, fetchedTopEvents.get(i));
            }
        }
    }

    private void addAllBottomWithoutDuplicates() {
        if (fetchedBottomEvents.size() == 0) return;
        // Appends in buffer order; an index already listed is overwritten where it stands.
        for (int i = 0; i <= fetchedBottomEvents.size() - 1; i++) {
            Integer index = getEventIndex(fetchedBottomEvents.get(i).getIndex());
            if (index != null) {
                events.set(index, fetchedBottomEvents.get(i));
            } else {
                events.add(fetchedBottomEvents.get(i));
            }
        }
    }

    /**
     * Linear search returning the list position that holds the given event index, or null.
     */
    private Integer getEventIndex(int index) {
        int i = 0;
        for (Event event : events) {
            if (event.getIndex() == index) {
                return i;
            }
            i++;
        }
        return null;
    }

    /**
     * Clears the stored and cached texts, but codes already pending stay pending; the next publish
     * then requests texts for every listed code not yet pending.
     */
    public void clearEventsTexts() throws SQLException {
        Central central = service.getCentral();
        databaseHelper.getEventTextDao().clearAllEventTexts(central);
        eventTexts = new HashMap<>();
    }

    private int getFirstNonEmptyEventIndex() {
        return firstEmptyEventIndex - 1;
    }
}
