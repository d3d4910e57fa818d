/*
 * Nucleus presenter of the events list that listens on the default EventBus. onCreate registers
 * once and replays the sticky end-of-events and event-details messages. Its handlers are not
 * marked sticky, so without this replay they would miss messages posted earlier. Each
 * event-details message replaces the held events, and showEvents pushes a filtered copy to the
 * view whenever one is attached, including from onTakeView. Scrolling near the bottom posts
 * FetchBottomEvents until an end-of-events message arrives. The two prepare methods turn events
 * into text for the details dialog and the shared log.
 */
package pl.bralelix.gxcontrol.features.central.fragment;

import android.content.Context;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

import nucleus.presenter.Presenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.joda.time.LocalDateTime;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.features.central.dataHelper.EventHelper;
import pl.bralelix.gxcontrol.features.central.model.EventDetail;
import pl.bralelix.gxcontrol.features.central.service.message.EndOfEventsMessage;
import pl.bralelix.gxcontrol.features.central.service.message.EventDetailsMessage;
import pl.bralelix.gxcontrol.features.central.service.message.action.EventTopRefresh;
import pl.bralelix.gxcontrol.features.central.service.message.action.FetchBottomEvents;

/**
 * Presenter of the events list: keeps the events of the last EventDetailsMessage, filters them by
 * type and asks for older events when the list is scrolled near its end.
 */
public class EventsFragmentPresenter extends Presenter<EventsFragment> {

    /**
     * Once set, nothing here clears it, which stops fetchBottomEvents from asking for more.
     */
    boolean endOfEvents;

    /**
     * Replaced as a whole by each EventDetailsMessage rather than appended to.
     */
    private List<EventDetail> events = new ArrayList<>();

    /**
     * The types shown; empty shows all. The filter dialog changes this very list.
     */
    private final List<Integer> filters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        // EventBus rejects a second registration of the same subscriber, and the sticky replay
        // should run only on the first registration.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
            EndOfEventsMessage endOfEventsMessage = EventBus.getDefault().getStickyEvent(EndOfEventsMessage.class);
            if (endOfEventsMessage != null) {
                onEndOfEventsMessage(endOfEventsMessage);
            }
            EventDetailsMessage eventDetailsMessage = EventBus.getDefault().getStickyEvent(EventDetailsMessage.class);
            if (eventDetailsMessage != null) {
                onEventDetailsMessage(eventDetailsMessage);
            }
        }
    }

    @Override
    protected void onTakeView(EventsFragment view) {
        super.onTakeView(view);
        showEvents();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe
    public void onEventDetailsMessage(EventDetailsMessage message) {
        events = message.getEventDetails();
        showEvents();
        // Handlers run on the posting thread, so the view may already be gone. The view methods
        // themselves move the work to the UI thread.
        if (getView() != null) {
            getView().setBottomRefreshing(false);
        }
    }

    @Subscribe
    public void onEventTopRefresh(EventTopRefresh message) {
        if (getView() != null) {
            getView().setTopRefreshing(true);
        }
    }

    @Subscribe
    public void onEndOfEventsMessage(EndOfEventsMessage message) {
        endOfEvents = true;
        if (getView() != null) {
            getView().setBottomRefreshing(false);
        }
    }

    private void showEvents() {
        // Without a view nothing is shown; onTakeView calls this again once a view is attached.
        if (getView() == null) {
            return;
        }
        List<EventDetail> shown = new ArrayList<>();
        for (EventDetail event : events) {
            // An empty filter list keeps every event. With filters [3], only events whose type is
            // 3 are kept.
            if (filters.isEmpty() || filters.contains(event.getType())) {
                shown.add(event);
            }
        }
        getView().refreshAdapter(shown, filters);
    }

    void onFilterAction() {
        Context context = getView().getContext();
        getView().showFilterDialog(filters,
                context.getResources().getIntArray(R.array.event_types_colors),
                context.getResources().getStringArray(R.array.notif_types));
    }

    void onFilterPositiveButton(List<Integer> selectedList) {
        showEvents();
    }

    void onFilterNegativeButton(List<Integer> selectedList) {
        // Clearing the filters brings back all events.
        filters.clear();
        showEvents();
    }

    /**
     * Puts back the filters from before the dialog.
     */
    void onFilterNeutralButton(List<Integer> filtersBefore) {
        filters.clear();
        filters.addAll(filtersBefore);
        showEvents();
    }

    void onFilterCancelListener(List<Integer> selectedList) {
        showEvents();
    }

    /**
     * Asks for older events once the last visible row is within the threshold of the end.
     *
     * @return whether loading started
     */
    boolean fetchBottomEvents(int lastVisiblePosition, int totalItemCount, int threshold) {
        // With 50 items and a threshold of 5, positions 45 to 49 trigger a fetch and position 44
        // does not, since 44 < 50 - 5.
        if (endOfEvents || lastVisiblePosition < totalItemCount - threshold) {
            return false;
        }
        EventBus.getDefault().post(new FetchBottomEvents());
        return true;
    }

    StringBuilder prepareDetailsDialog(EventDetail eventDetail, Context context) {
        StringBuilder details = new StringBuilder(eventDetail.getText());
        details.append("\n").append(formatDate(eventDetail));
        String monitored = eventDetail.getMonitored(context, false);
        if (!monitored.isEmpty()) {
            details.append("\n\n").append(monitored);
        }
        return details;
    }

    /**
     * The events on the list, from the first one visible down to the oldest loaded.
     */
    StringBuilder prepareLog(LinearLayoutManager layoutManager, String centralName, String systemId, Context context) {
        StringBuilder log = new StringBuilder(centralName).append(" (").append(systemId).append(")\n");
        List<EventDetail> shown = getView().adapter.getItems();
        // findFirstVisibleItemPosition gives -1 when nothing is laid out, so the start is clamped
        // to 0.
        for (int i = Math.max(0, layoutManager.findFirstVisibleItemPosition()); i < shown.size(); i++) {
            EventDetail event = shown.get(i);
            // Null rows and events without a code are left out of the log.
            if (event == null || event.getEvent().getCode() == null) {
                continue;
            }
            log.append("\n").append(formatDate(event)).append(" - ").append(event.getText());
            String monitored = event.getMonitored(context, true);
            if (!monitored.isEmpty()) {
                log.append(" (").append(monitored).append(")");
            }
        }
        return log;
    }

    private static String formatDate(EventDetail eventDetail) {
        // The timestamp is in seconds. Multiplying by 1000L in long arithmetic gives milliseconds
        // without int overflow, e.g. 1500000000 becomes 1500000000000, which is then read in the
        // device's default time zone.
        return new LocalDateTime(eventDetail.getEvent().getTimestamp() * 1000L).toString(EventHelper.EVENT_DATE_FORMATTER);
    }
}
