/*
 * Shows a central's event log in a RecyclerView, with empty-state text, a scroll-to-top button,
 * pull-to-refresh and paging at the bottom, leaving data work to EventsFragmentPresenter.
 * refreshAdapter replaces the whole list. When there are events and no filters, it appends a null
 * item, which the adapter renders as EventFooterItemView. Scrolling finds that footer through
 * getFooter and asks the presenter for more events while its spinner is hidden. The filter dialog
 * edits the given filter list in place. The log can be shared through a mail chooser.
 */
package pl.bralelix.gxcontrol.features.central.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;

import nucleus.factory.RequiresPresenter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDateTime;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.central.CentralActivity;
import pl.bralelix.gxcontrol.features.central.dataHelper.EventHelper;
import pl.bralelix.gxcontrol.features.central.fragment.abs.CentralFragment;
import pl.bralelix.gxcontrol.features.central.model.EventDetail;
import pl.bralelix.gxcontrol.widget.Bindable;
import pl.bralelix.gxcontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.gxcontrol.widget.DividerItemDecoration;
import pl.bralelix.gxcontrol.widget.SingleViewHolder;

@EFragment(R.layout.f_events)
@RequiresPresenter(EventsFragmentPresenter.class)
public class EventsFragment extends CentralFragment<EventsFragmentPresenter> {

    @ViewById(R.id.tv_empty)
    protected TextView emptyViewTV;

    @ViewById(R.id.recycler_view)
    protected RecyclerView recyclerView;

    @ViewById(R.id.up_actionbutton)
    protected FloatingActionButton upActionButton;

    @Pref
    protected Prefs_ prefs;

    @ViewById(R.id.swipeRefreshLayout)
    protected SwipeRefreshLayout swipeRefreshLayout;

    @Bean
    protected EventsRecyclerViewAdapter adapter;


    @AfterViews
    protected void setupEmptyListView() {
        emptyViewTV.setText(R.string.empty_events);
    }


    @OptionsItem(R.id.action_filter)
    protected void onFilterAction() {
        getPresenter().onFilterAction();
    }

    @OptionsItem(R.id.action_send)
    protected void onSendAction() {
        // The presenter builds the log from the list's layout manager plus the central's name and
        // IMEI or MAC. The name is also reused in the mail subject.
        LinearLayoutManager llm = (LinearLayoutManager) recyclerView.getLayoutManager();
        String centralName = activity.getPresenter().getCentral().getName();
        String systemId = activity.getPresenter().getCentral().getImeiOrMac();

        sendMail(getPresenter().prepareLog(llm, centralName, systemId, getContext()), centralName);
    }

    public void setTopRefreshing(boolean refreshing) {
        // Guarded because the field stays null until the views are injected.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(refreshing);
        }
    }

    public void setBottomRefreshing(boolean refreshing) {
        // Does nothing unless the footer row is currently laid out. Otherwise it shows or hides
        // both the footer spinner and the frame found by bottom_progress_layout.
        if (getFooter()!=null) {
            getFooter().setLoadingVisibility(refreshing);

            FrameLayout root=getFooter().findViewById(R.id.bottom_progress_layout);
            if(refreshing){
                root.setVisibility(View.VISIBLE);
            } else {
                root.setVisibility(View.GONE);
            }
        }
    }

    protected void showFilterDialog(List<Integer> filters, final int[] colors, String[] typeNames) {
        // filters is edited in place as rows are tapped. copy snapshots its entries beforehand,
        // and that snapshot is what the neutral button passes to the presenter.
        final List<Integer> selectedList = new ArrayList<>();
        final List<Integer> copy = new ArrayList(filters);

        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.filter)
                .setAdapter(new ArrayAdapter<String>(getActivity(),
                                R.layout.i_central_events_filterdialog,
                                android.R.id.text1, typeNames) {
                    @Override
                    public View getView(final int position, View convertView, ViewGroup parent) {
                        final View view = super.getView(position, convertView, parent);
                        // Row 4 gets no tint, matching EventDetailsItemView, which clears the
                        // filter for type 4. colors must have an entry for every other row
                        // position, or indexing throws.
                        if (position != 4) {
                            ImageView iv = view.findViewById(R.id.iv_circle);
                            iv.setColorFilter(colors[position]);
                        }
                        CheckedTextView checkedTextView = view.findViewById(android.R.id.text1);
                        // Ticks are read from the live filters list, so a row redrawn after
                        // scrolling keeps the taps already made.
                        checkedTextView.setChecked(filters.contains(position));

                        return view;
                    }
                }, null)
                .setPositiveButton(R.string.ok, (dialog, which) -> getPresenter().onFilterPositiveButton(selectedList))
                .setNegativeButton(R.string.clear, (dialog, which) -> getPresenter().onFilterNegativeButton(selectedList))
                .setNeutralButton(R.string.cancel, (dialog, which) ->getPresenter().onFilterNeutralButton(copy))
                .setOnCancelListener(dialog -> getPresenter().onFilterCancelListener(selectedList))
                .create();

        // Toggles on tap: a checked position is removed, an unchecked one is added, then the tick
        // flips. The cast to Integer makes remove(Object) drop the value; without it, remove(int)
        // would drop the entry at that index.
        alertDialog.getListView().setOnItemClickListener((parent, view, position, id) -> {
            final CheckedTextView checkedTextView = view.findViewById(android.R.id.text1);
            if (checkedTextView.isChecked()) {
                filters.remove((Integer) position);
            } else {
                filters.add(position);
            }
            checkedTextView.setChecked(!checkedTextView.isChecked());
        });

        alertDialog.show();
    }

    protected Central getCentral() {
        return activity.getPresenter().getCentral();
    }

    protected void sendMail(StringBuilder log,String centralName) {
        // The subject quotes the central name. ActivityNotFoundException from startActivity
        // becomes a short toast instead of propagating.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.send_subject) + " \"" + centralName + "\"");
        i.putExtra(Intent.EXTRA_TEXT, log.toString());
        try {
            startActivity(Intent.createChooser(i, getString(R.string.send_choose)));
        } catch (ActivityNotFoundException ex) {
            Toast.makeText(getActivity(), R.string.error_email, Toast.LENGTH_SHORT).show();
        }
    }

    private void showDetailsDialog(EventDetail eventDetail) {
        // The null footer item and events without a code (drawn invisible by EventDetailsItemView)
        // open no dialog.
        if (eventDetail == null || eventDetail.getEvent().getCode() == null) {
            return;
        }

        StringBuilder eventDetails = getPresenter().prepareDetailsDialog(eventDetail, getContext());

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.event_info)
                .setMessage(eventDetails.toString())
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    @AfterViews
    protected void setupRecyclerView() {
        final LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        upActionButton.setOnClickListener(view -> {
            // Jumping to row 50 first keeps the animated part short. From row 900, the list snaps
            // to 50 and then smoothly scrolls only the last 50 rows.
            if (llm.findFirstVisibleItemPosition() > 50) {
                recyclerView.scrollToPosition(50);
            }
            recyclerView.smoothScrollToPosition(0);
        });

        adapter.setOnItemClickListener((eventDetail, view, position) -> showDetailsDialog(eventDetail));
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // -1 means no row is laid out, for example when the list is empty, so nothing is
                // decided on this event.
                if (llm.findFirstVisibleItemPosition() == -1) {
                    return;
                }

                // The button hides while row 0 is first visible and shows again once it is not.
                // Checking the current visibility first avoids repeating show or hide on every
                // scroll event.
                if (upActionButton.getVisibility() == View.VISIBLE
                        && llm.findFirstVisibleItemPosition() == 0) {
                    upActionButton.hide();
                } else if (upActionButton.getVisibility() == View.GONE
                        && llm.findFirstVisibleItemPosition() != 0) {
                    upActionButton.show();
                }

                // Paging runs only when the footer row is on screen, its spinner is hidden (see
                // the footer's getVisibility) and the presenter has not set endOfEvents. The
                // boolean returned by fetchBottomEvents, called with the last visible position,
                // the item count and 5, then drives the footer spinner.
                if (getFooter() != null && getFooter().getVisibility() == View.GONE
                        && !getPresenter().endOfEvents) {

                    int lastVisiblePosition = llm.findLastVisibleItemPosition();
                    int totalItemCount = llm.getItemCount();
                   setBottomRefreshing(getPresenter().fetchBottomEvents(lastVisiblePosition, totalItemCount, 5));
                }
            }
        });

    }

    public EventFooterItemView getFooter(){
        // findViewByPosition gives null for a last row that is not laid out. The instanceof test
        // also rejects an ordinary event row when no footer was appended.
        View v=recyclerView.getLayoutManager().findViewByPosition(adapter.getItemCount()-1);
        if(v instanceof EventFooterItemView) return (EventFooterItemView)v;
        else return null;
    }

    public void refreshAdapter(List<EventDetail> events,List<Integer> filters) {
        // Rebuilds the list from scratch. Because the footer is added only when there are events
        // and no filter is active, filtered lists never reach the paging branch of the scroll
        // listener.
        adapter.clear();
        adapter.addAll(events);

        if (events.size()>0&&filters.size()==0) {
            adapter.add(null);
        }
        adapter.notifyDataSetChanged();
        if (emptyViewTV != null) {
            // The top spinner stops only for a non-empty result. An empty result leaves it
            // unchanged and shows the empty text instead.
            if (events.size() > 0) {
                setTopRefreshing(false);
            }
            emptyViewTV.setVisibility(events.size() > 0 ? View.GONE : View.VISIBLE);
        }

        activity.updateLogoVisibilityOnCurrentPage();
    }

    @Override
    public int getContentEndPosY() {
        return Integer.MAX_VALUE;
    }

    @EBean
    public static class EventsRecyclerViewAdapter extends ClickableRecyclerViewAdapter<EventDetail, EventItemView> {
        private static final int EVENT = 1;
        private static final int FOOTER = 2;

        @RootContext
        protected CentralActivity context;

        @Override
        public int getItemViewType(int position) {
            // A null item is the footer placeholder added by refreshAdapter. Every other item is
            // drawn as an event row.
            if (getItems().get(position) == null){
                return FOOTER;
            } else{
                return EVENT;
            }
        }

        @Override
        protected EventItemView onCreateItemView(ViewGroup parent, int viewType) {
            if (viewType == FOOTER) {
                // Rows are built through the generated EventsFragment_ subclasses, which bind the
                // @ViewById fields declared below.
                return EventsFragment_.EventFooterItemView_.build(context);
            }else {
                return EventsFragment_.EventDetailsItemView_.build(context);
            }
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<EventItemView> holder, int position) {
            super.onBindViewHolder(holder, position);

        }
    }

    /**
     * Event row. bind dereferences its EventDetail, which is safe here because the null footer
     * item is always routed to EventFooterItemView.
     */
    public static class EventDetailsItemView extends EventItemView {
        @ViewById(R.id.v_colorlabel)
        protected ImageView iconIV;

        @ViewById(R.id.tv_name)
        protected TextView titleTV;

        @ViewById(R.id.tv_date)
        protected TextView dateTV;

        @ViewById(R.id.ll_root)
        protected LinearLayout viewLL;

        public EventDetailsItemView(Context context) {
            super(context);
        }

        @Override
        public void bind(EventDetail eventDetail) {
            if (eventDetail.getEvent().getCode() == null) {
                // INVISIBLE rather than GONE keeps the row's height for events without a code
                // while drawing nothing.
                viewLL.setVisibility(View.INVISIBLE);

            } else {
                viewLL.setVisibility(View.VISIBLE);

                // Type 4 draws the icon with no tint, matching the untinted row 4 of the filter
                // dialog.
                if(!eventDetail.getType().equals(4)) {
                    iconIV.setColorFilter(eventDetail.getColor(getContext()));
                }else{
                    iconIV.clearColorFilter();
                }

                titleTV.setText(eventDetail.getText());

                try {
                    // The timestamp is read as seconds. The L makes the multiplication by 1000 run
                    // in long, so large int values cannot overflow, and 1 becomes 1000 ms. A value
                    // Joda rejects as a LocalDateTime field leaves the date blank.
                    LocalDateTime time = new LocalDateTime(eventDetail.getEvent().getTimestamp() * 1000L);
                    dateTV.setText(time.toString(EventHelper.EVENT_DATE_FORMATTER));
                } catch (IllegalFieldValueException e) {
                    dateTV.setText("");
                }
            }
        }
    }

    /**
     * Footer row holding the bottom paging spinner. bind always hides it, so a new or recycled
     * footer starts idle until setLoadingVisibility(true).
     */
    public static class EventFooterItemView extends EventItemView{


        @ViewById(R.id.bottom_progress_bar_view)
        protected ProgressBar bottomProgressView;

        /**
         * With no id given, AndroidAnnotations resolves this view by the field name.
         */
        @ViewById()
        protected FrameLayout bottomProgresslayout;



        public EventFooterItemView(Context context) {
            super(context);
        }



        @Override
        public void bind(EventDetail bottomProgress) {
            bottomProgressView.setVisibility(View.GONE);
            bottomProgresslayout.setVisibility(View.GONE);
        }

        public void setLoadingVisibility(boolean draw){
            bottomProgressView.setVisibility(draw ? View.VISIBLE : View.GONE);
            bottomProgresslayout.setVisibility(!draw ? View.GONE : View.VISIBLE);
        }

        @Override
        public int getVisibility() {
            return bottomProgressView.getVisibility();
        }

    }

    /**
     * Common base so the adapter can hold both event and footer rows under one view type
     * parameter.
     */
    public static abstract class EventItemView extends RelativeLayout implements Bindable<EventDetail> {

        public EventItemView(Context context) {
            super(context);
        }
    }

}
