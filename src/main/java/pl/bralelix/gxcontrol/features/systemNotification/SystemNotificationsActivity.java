/*
 * Lists system notifications in a RecyclerView: tapping a row expands it to the full title and
 * text, and tapping it again collapses it. showSystemNotifications replaces the list content and
 * switches the empty-list message on or off. Expansion state is held in the activity: previousView
 * is the row last expanded and mActive tells whether it is still open. ExpandCollapseAnimation
 * animates a row's height between a collapsed height measured once and the height estimated by
 * setFullText. The adapter drops previousView when that row view is rebound, because bind always
 * resets a view to collapsed.
 */
package pl.bralelix.gxcontrol.features.systemNotification;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.List;
import java.util.StringTokenizer;

import nucleus.factory.RequiresPresenter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;
import org.joda.time.IllegalFieldValueException;
import org.joda.time.LocalDateTime;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.domain.SystemNotification;
import pl.bralelix.gxcontrol.features.SecuredActivity;
import pl.bralelix.gxcontrol.features.central.dataHelper.EventHelper;
import pl.bralelix.gxcontrol.widget.Bindable;
import pl.bralelix.gxcontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.gxcontrol.widget.DividerItemDecoration;
import pl.bralelix.gxcontrol.widget.SingleViewHolder;

@RequiresPresenter(SystemNotificationsPresenter.class)
public class SystemNotificationsActivity extends SecuredActivity<SystemNotificationsPresenter> {

    // properties

    @Bean
    protected SystemNotificationsRecyclerViewAdapter adapter;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;
    @ViewById(R.id.recycler_view)
    protected RecyclerView recyclerView;
    @ViewById(R.id.swipe_refresh_layout)
    protected SwipeRefreshLayout swipeRefreshLayout;
    @ViewById(R.id.empty_tv)
    protected TextView emptyViewTV;
    @ViewById(R.id.bt_up)
    protected FloatingActionButton upActionButton;

    /**
     * The row last expanded; the adapter sets it back to null when that view is rebound to another
     * item.
     */
    private View previousView;
    /**
     * True while previousView is shown expanded.
     */
    private boolean mActive = false;
    /**
     * Stays true until the first animation frame measures a collapsed row.
     */
    private boolean firstView = true;
    /**
     * Collapsed row height in pixels, shared by all rows; 150 is used only until the first
     * animation measures a real row.
     */
    private int oldHeight = 150;
    private ExpandCollapseAnimation animation = null;
    private ExpandCollapseAnimation previousAnimation = null;

    @AfterViews
    protected void setupViews() {
        setupRecyclerView();
    }

    @AfterViews
    protected void setupToolbar() {
        setSupportActionBar(toolbar);
    }

    @AfterViews
    protected void setupEmptyListView() {
        this.emptyViewTV.setText(R.string.empty_notifications);
    }

    public void setTopRefreshing(boolean value) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(value);
        }
    }

    /**
     * Swaps a row to its full-text views and returns an estimated expanded height: the collapsed
     * height plus one line height for each extra line of text and of title. For example, oldHeight
     * 150 with a three-line text at 40 px per line and a one-line title gives 150 + 80 + 0 = 230.
     */
    protected int setFullText(View v) {
        TextView textTV = v.findViewById(R.id.tv_text);
        TextView fullTextTV = v.findViewById(R.id.tv_text_full);
        TextView titleTVF = v.findViewById(R.id.tv_title_full);
        TextView titleTVS = v.findViewById(R.id.tv_title);
        textTV.setVisibility(View.GONE);
        fullTextTV.setVisibility(View.VISIBLE);
        int taller = this.oldHeight + (fullTextTV.getLineCount() - 1) * fullTextTV.getLineHeight();
        titleTVS.setVisibility(View.GONE);
        titleTVF.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fullTextTV.getLayoutParams();
        // The short title is now gone, so the full text is anchored below the full title instead.
        params.addRule(RelativeLayout.BELOW, R.id.tv_title_full);
        fullTextTV.setLayoutParams(params);
        return taller + (titleTVF.getLineCount() - 1) * titleTVF.getLineHeight();
    }

    /**
     * Reverses setFullText but only changes visibility for the pairs not already collapsed, then
     * anchors the short text below the short title again.
     */
    protected void setShortText(View v) {
        TextView textTV = v.findViewById(R.id.tv_text);
        TextView fullTextTV = v.findViewById(R.id.tv_text_full);
        TextView titleTVS = v.findViewById(R.id.tv_title);
        TextView titleTVF = v.findViewById(R.id.tv_title_full);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) textTV.getLayoutParams();
        if (textTV.getVisibility() != View.VISIBLE) {
            fullTextTV.setVisibility(View.GONE);
            textTV.setVisibility(View.VISIBLE);
        }
        if (titleTVS.getVisibility() != View.VISIBLE) {
            titleTVF.setVisibility(View.GONE);
            titleTVS.setVisibility(View.VISIBLE);
        }
        params.addRule(RelativeLayout.BELOW, R.id.tv_title);
        textTV.setLayoutParams(params);
    }

    protected void setupRecyclerView() {

        // create layout manager
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // add decorators
        recyclerView.addItemDecoration(new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL,
                getResources().getDimensionPixelSize(R.dimen.list_item_divider_margin), 0));

        // use an adapter
        recyclerView.setAdapter(adapter);

        upActionButton.setOnClickListener(view -> {
            // Jumping to position 50 first means the smooth scroll never animates through more
            // than 50 rows, however far down the list is.
            if (layoutManager.findFirstVisibleItemPosition() > 50) {
                recyclerView.scrollToPosition(50);
            }
            recyclerView.smoothScrollToPosition(0);
        });

        // A tap on the open row collapses it. Any other tap expands the tapped row and collapses
        // the previous one, and that row then becomes previousView.
        adapter.setOnItemClickListener((systemNotification, view, position) -> {
            if (view == previousView && mActive) {
                animation = new ExpandCollapseAnimation(view, false);
                mActive = false;
            } else {
                animation = new ExpandCollapseAnimation(view, true);
                // Built even when previousView is null, but only started when a previous row
                // exists. If the tapped row is a collapsed previousView, the later startAnimation
                // on the same view replaces this collapse.
                previousAnimation = new ExpandCollapseAnimation(previousView, false);
                previousAnimation.setDuration(400);
                if (previousView != null) {
                    previousView.startAnimation(previousAnimation);
                }
                previousView = view;
                mActive = true;

            }
            animation.setDuration(400);
            view.startAnimation(animation);
        });
        // scroll listener
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // -1 means no item is laid out yet, so the button is left as it is.
                if (layoutManager.findFirstVisibleItemPosition() == -1) {
                    // do nothing
                } else {
                    // The state checks keep show and hide from being called again on every scroll
                    // step. hide() leaves the button GONE, which is the state the show branch
                    // waits for.
                    if (upActionButton.getVisibility() == View.VISIBLE && layoutManager.findFirstVisibleItemPosition() == 0) {
                        // hide
                        upActionButton.hide();
                    } else if (upActionButton.getVisibility() == View.GONE && layoutManager.findFirstVisibleItemPosition() != 0) {
                        // show
                        upActionButton.show();
                    }
                }
            }
        });
    }

    /*
     * handle application logic
     */

    public void showSystemNotifications(List<SystemNotification> systemNotifications) {
        // display them
        adapter.clear();
        // A null or empty list leaves the adapter empty and makes the empty-list text visible.
        if (systemNotifications != null && systemNotifications.size() > 0) {
            adapter.addAll(systemNotifications);
        }
        adapter.notifyDataSetChanged();

        if (emptyViewTV != null) {
            // adjust visibility of empty-list view, hide if data exists, otherwise show
            emptyViewTV.setVisibility(systemNotifications != null && systemNotifications.size() > 0 ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Animates one row's height each frame and swaps its short and full views, using the
     * activity's oldHeight as the collapsed size.
     */
    public class ExpandCollapseAnimation extends Animation {
        private final View view;
        private final boolean down;

        public ExpandCollapseAnimation(View view, boolean down) {
            this.view = view;
            this.down = down;
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth,
                    parentHeight);
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            int newHeight;
            // Measured on the first frame ever, while the row is still collapsed, because
            // setFullText below would make it taller.
            if (SystemNotificationsActivity.this.firstView) {
                // to check the height, before we set all the components in the TextViews to Visible.
                SystemNotificationsActivity.this.oldHeight = this.view.getHeight();
                SystemNotificationsActivity.this.firstView = false;
            }
            if (this.down) {
                int full = setFullText(this.view);
                // setFullText runs on every frame, so the target is recomputed each time. With
                // oldHeight 150, a target of 230 and interpolatedTime 0.5 the height is 150 + 40 =
                // 190.
                newHeight = SystemNotificationsActivity.this.oldHeight + (int) ((full - SystemNotificationsActivity.this.oldHeight) * interpolatedTime);
            } else {
                // Collapsing starts from the height set on the previous frame, so the short views
                // come back only once the row is within 5 px of the collapsed height.
                int old = this.view.getLayoutParams().height;
                if (this.view.getLayoutParams().height <= SystemNotificationsActivity.this.oldHeight + 5) {
                    setShortText(this.view);
                }
                // old is re-read each frame, so each step shrinks the height that is left: from
                // 230 at time 0.5 the row goes to 230 - 40 = 190, and the next frame starts from
                // 190.
                newHeight = old - (int) ((old - SystemNotificationsActivity.this.oldHeight) * interpolatedTime);
            }
            // Writes a fixed pixel height over WRAP_CONTENT; requestLayout makes it take effect on
            // this frame.
            this.view.getLayoutParams().height = newHeight;
            this.view.requestLayout();
        }

    }


    /**
     * Injected with the hosting activity as its root context; that is the context rows are built
     * with and the activity whose previousView gets cleared.
     */
    @EBean
    public static class SystemNotificationsRecyclerViewAdapter
            extends ClickableRecyclerViewAdapter<SystemNotification, SystemNotifItemView> {

        @RootContext
        protected SystemNotificationsActivity_ context;

        @Override
        protected SystemNotifItemView onCreateItemView(ViewGroup parent, int viewType) {
            return SystemNotificationsActivity_.SystemNotifItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(SingleViewHolder<SystemNotifItemView> holder, int position) {
            super.onBindViewHolder(holder, position);
            // bind collapsed the view, so it is no longer the expanded item
            SystemNotificationsActivity activity = context;
            // A rebound view now shows another notification, collapsed by bind, so forgetting it
            // means the next tap on it expands it and no collapse runs on a row it no longer
            // matches.
            if (activity.previousView == holder.getView()) {
                activity.previousView = null;
            }
        }
    }

    /**
     * One list row, holding both short and full versions of the title and the text; the activity
     * switches between them.
     */
    @EViewGroup(R.layout.item_system_notification)
    public static class SystemNotifItemView extends RelativeLayout implements Bindable<SystemNotification> {

        // properties

        @ViewById(R.id.tv_title_full)
        protected TextView titleFullTV;
        @ViewById(R.id.tv_title)
        protected TextView titleTV;
        @ViewById(R.id.tv_text)
        protected TextView textTV;
        @ViewById(R.id.tv_text_full)
        protected TextView fullTextTV;
        @ViewById(R.id.tv_date)
        protected TextView dateTV;

        // lifecycle

        public SystemNotifItemView(Context context) {
            super(context);
        }

        // Bindable methods

        @Override
        public void bind(SystemNotification systemNotification) {
            // shorten text to be displayed in the list
            StringTokenizer strTok = new StringTokenizer(systemNotification.getText(), "\n");
            // Shows only the first line; text that is empty or only newlines shows an empty line.
            String shortText = strTok.hasMoreTokens() ? strTok.nextToken() : "";

            // display
            titleTV.setText(systemNotification.getTitle());
            titleFullTV.setText(systemNotification.getTitle());
            // The tokenizer skips empty tokens, so leading blank lines are dropped:
            // "\n\nHello\nWorld" shows "Hello".
            textTV.setText(shortText);
            fullTextTV.setText(systemNotification.getText());
            // A recycled view may have been expanded for another notification: show it collapsed.
            titleTV.setVisibility(VISIBLE);
            // A recycled view may have been expanded for another notification, so all four views
            // are reset to the collapsed state.
            titleFullTV.setVisibility(GONE);
            textTV.setVisibility(VISIBLE);
            fullTextTV.setVisibility(GONE);
            // Undoes the fixed pixel height left by an earlier expand or collapse animation.
            getLayoutParams().height = LayoutParams.WRAP_CONTENT;

            // set date
            try {
                // The stored millis are turned into a LocalDateTime in the device's default time
                // zone.
                LocalDateTime eventDate =
                        new LocalDateTime(systemNotification.getMillis().longValue());
                String formattedDate =
                        eventDate.toString(EventHelper.EVENT_DATE_FORMATTER);
                // Any IllegalFieldValueException while building the date leaves the date field
                // empty instead of failing the bind.
                dateTV.setText(formattedDate);
            } catch (IllegalFieldValueException e) {
                // invalid date
                dateTV.setText("");
            }
        }
    }
}
