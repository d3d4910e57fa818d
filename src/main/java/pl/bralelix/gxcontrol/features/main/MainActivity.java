/*
 * Main screen that lists the saved centrals and passes every user action to the MainPresenter,
 * which calls back into the public show and hide methods to update the screen. The list is a
 * RecyclerView fed by CentralViewAdapter, which builds one CentralItemView per Central. Rows can
 * be tapped to connect, opened for a popup menu, or dragged to reorder, and the new order is saved
 * through the presenter. From onStart to onDestroy the activity keeps a binding to
 * ServerCommunicationService and a broadcast receiver that refreshes the list. Launch and
 * new-intent actions start a connection to a central or open the system notifications screen.
 */
package pl.bralelix.gxcontrol.features.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import io.noties.debug.Debug;

import java.util.Collections;
import java.util.List;

import nucleus.factory.RequiresPresenter;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.Extra;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.SecuredActivity;
import pl.bralelix.gxcontrol.features.main.service.ServerCommunicationService;
import pl.bralelix.gxcontrol.features.main.service.message.ServerConnectionMessage;
import pl.bralelix.gxcontrol.features.managment.qr.QrCodePasswordDialog_;
import pl.bralelix.gxcontrol.features.managment.qr.QrExportDialog;
import pl.bralelix.gxcontrol.widget.Bindable;
import pl.bralelix.gxcontrol.widget.ClickableRecyclerViewAdapter;
import pl.bralelix.gxcontrol.widget.DividerItemDecoration;
import pl.bralelix.gxcontrol.widget.ProgressDialogBuilder;
import pl.bralelix.gxcontrol.widget.RaisedButton;
import pl.bralelix.gxcontrol.widget.ReorderItemTouchHelperCallback;
import pl.bralelix.gxcontrol.widget.SingleViewHolder;

@RequiresPresenter(MainPresenter.class)
@EActivity(R.layout.activity_main_drawer)
public class MainActivity extends SecuredActivity<MainPresenter> implements NavigationView.OnNavigationItemSelectedListener {

    @ViewById(R.id.rv_main_centrals)
    protected RecyclerView recyclerView;

    @ViewById(R.id.nav_view)
    NavigationView navigationView;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;

    @ViewById(R.id.drawer_layout)
    DrawerLayout drawer;

    @ViewById
    protected RaisedButton synchronize;
    
    @ViewById
    protected Button newCentralBtn;

    /**
     * Request code given to the QR password dialog as its target request code.
     */
    public final static int QRCODE_PASSWORD = 2;

    /**
     * Set in executeConnectToCentralAfterExtra when the launch intent carries the
     * connect-to-central action.
     */
    protected boolean startConnection = false;
    protected boolean initialNavigation = true;
    protected boolean initialNavigationRequired;
    protected boolean exitApp;
    protected boolean openSystemNotifications = false;

    /**
     * Filled from the launch intent extra of the same name, "imeiOrMac".
     */
    @Extra
    protected String imeiOrMac;

    /**
     * The presenter does the work; the activity only forwards the tap.
     */
    @Click(R.id.synchronize)
    void onSynchronizeClick() {
        getPresenter().synchronizeNotifications();
    }

    /**
     * One list row, built through CentralItemView_.build and filled by bind each time the adapter
     * binds a position.
     */
    @EViewGroup(R.layout.i_central)
    public static class CentralItemView extends RelativeLayout implements Bindable<Central> {

        @ViewById
        protected ImageView iconIV;

        @ViewById
        protected TextView nameTV;

        @ViewById
        protected TextView notifCountTV;

        @ViewById
        protected ImageView actionsIV;

        @ViewById
        protected ImageView videoIV;

        public CentralItemView(final Context context) {
            super(context);
        }

        @Override
        public void bind(final Central central) {
            // central.getIcon() is an index into the central_icons_blue_36dp array. The TypedArray
            // must be recycled after the drawable is read.
            TypedArray icons = getResources().obtainTypedArray(R.array.central_icons_blue_36dp);
            iconIV.setImageDrawable(icons.getDrawable(central.getIcon()));
            icons.recycle();
            nameTV.setText(central.getName());

            // The video icon is shown only when isVideoVisible returns true, and for every central
            // it currently returns false.
            videoIV.setVisibility(isVideoVisible(central) ? View.VISIBLE : View.GONE);

            // The badge shows at most two digits: a count of 150 is capped to 99 and shown as
            // "99", and a count of 0 hides the badge entirely.
            int value = central.getNotificationsCount();
            value = value >= 99 ? 99 : value;
            notifCountTV.setVisibility(value == 0 ? View.GONE : View.VISIBLE);
            notifCountTV.setText(Integer.toString(value));
        }

        private boolean isVideoVisible(Central central) {
            return false;
        }
    }

    /**
     * Adapter that also acts as the ReorderingAdapter for the drag helper, so row moves change its
     * own item list in place.
     */
    @EBean
    public static class CentralViewAdapter extends ClickableRecyclerViewAdapter<Central, CentralItemView> implements ReorderItemTouchHelperCallback.ReorderingAdapter {
        /**
         * The hosting activity, used to build row views and to reach the presenter once a drag
         * ends.
         */
        @RootContext
        protected MainActivity_ context;

        private OnActionButtonClickListener onActionButtonClickListener;

        private interface OnActionButtonClickListener {
            /**
             * Called when item "more" is clicked.
             *
             * @param v        ImageView with "more" action button.
             * @param position item position
             */
            void onMoreButtonClick(View v, int position);

            /**
             * Called when item "video" is clicked.
             *
             * @param v        ImageView with "video" action button.
             * @param position item position
             */
            void onVideoButtonClick(View v, int position);
        }

        /**
         * Stable ids let RecyclerView keep row views and animations tied to a central across
         * notifyDataSetChanged. Each Central id must therefore be unique within the list.
         */
        public CentralViewAdapter() {
            setHasStableIds(true);
        }

        @Override
        protected CentralItemView onCreateItemView(final ViewGroup parent, final int viewType) {
            return MainActivity_.CentralItemView_.build(context);
        }

        @Override
        public void onBindViewHolder(final SingleViewHolder<CentralItemView> holder, final int position) {
            super.onBindViewHolder(holder, position);

            // Listeners read holder.getAdapterPosition() when clicked, not the bound position, so
            // the position stays current after rows have been dragged.
            holder.getView().actionsIV.setOnClickListener(v -> {
                if (onActionButtonClickListener != null) {
                    onActionButtonClickListener
                            .onMoreButtonClick(v, holder.getAdapterPosition());
                }
            });

            holder.getView().videoIV.setOnClickListener(v -> {
                if (onActionButtonClickListener != null) {
                    onActionButtonClickListener
                            .onVideoButtonClick(v, holder.getAdapterPosition());
                }
            });
        }

        /**
         * Returns the database id of the central at that position, as setHasStableIds requires.
         */
        @Override
        public long getItemId(final int position) {
            return getItems().get(position).getId();
        }

        private void setOnActionButtonClickListener(OnActionButtonClickListener listener) {
            onActionButtonClickListener = listener;
        }

        /**
         * Each call swaps two neighbouring items and animates the move. For example, [A,B,C] with
         * onItemMove(0,1) becomes [B,A,C]. Returning true accepts the move.
         */
        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            Collections.swap(getItems(), fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);

            return true;
        }

        /**
         * Runs once the drag is released. It renumbers every item to its list index, so [B,A,C]
         * gets numbers 0, 1 and 2. It then asks the presenter to persist the collection and
         * rebinds all rows.
         */
        @Override
        public void onItemMoveEnd() {
            for (int i = 0; i < getItems().size(); i++) {
                getItems().get(i).setNumber((long) i);
            }
            context.getPresenter().updateCentralCollection();
            notifyDataSetChanged();
        }

        @Override
        public void onItemMoveStart() {
        }
    }

    /**
     * Turns the launch intent's action into a flag. It then clears the action so later reads of
     * the same intent do not trigger it again.
     */
    @AfterViews
    protected void executeConnectToCentralAfterExtra() {
        if ("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL".equals(getIntent().getAction())) {
            startConnection = true;
            getIntent().setAction(null);
        } else if ("pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF".equals(getIntent().getAction())) {
            openSystemNotifications = true;
            getIntent().setAction(null);
        }
    }

    @AfterViews
    protected void setupViews() {
        setUpDrawerLayout();
        setupRecyclerView();
    }

    /**
     * Handles actions that arrive while the activity already exists. The work is passed to
     * whenAppUnlocked instead of running at once.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if ("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction())) {
            whenAppUnlocked(() -> {
                // A connection already waiting is dismissed before a new one starts, so only one
                // waiting dialog stays on screen.
                if (waitingDialog != null && waitingDialog.isShowing()) {
                    waitingDialog.dismiss();
                }
                // The address is read from the new intent, not from the imeiOrMac field injected
                // at launch.
                String imeiOrMac = intent.getStringExtra("imeiOrMac");
                getPresenter().startCentralConnection(imeiOrMac);
                intent.setAction(null);
            });
        } else if ("pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            whenAppUnlocked(() -> getPresenter().goToSystemNotifications());
        }
    }

    /**
     * The drawer toggle links the toolbar's navigation icon to the drawer. syncState sets the icon
     * to match the drawer's current open or closed state.
     */
    protected void setUpDrawerLayout() {
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
    }

    protected void setupSynchronizeButton(final boolean visible) {
        synchronize.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs after views are bound, when the injected adapter is already available. Tapping a row
     * connects to that central, and the "more" icon opens its popup menu.
     */
    protected void setupRecyclerView() {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL,
                getResources().getDimensionPixelSize(R.dimen.list_item_divider_margin), 0));
        recyclerView.setAdapter(adapter);

        adapter.setOnItemClickListener((central, v, position) -> getPresenter().startCentralConnection(central));

        adapter.setOnActionButtonClickListener(new CentralViewAdapter.OnActionButtonClickListener() {
            @Override
            public void onMoreButtonClick(final View v, final int position) {
                final Central central = adapter.getItems().get(position);
                showCentralPopupMenu(v, central);
            }

            @Override
            public void onVideoButtonClick(final View v, final int position) {
            }
        });

        // The callback drives the adapter's onItemMove and onItemMoveEnd, so drag-to-reorder works
        // only after this attach.
        ItemTouchHelper.Callback callback = new ReorderItemTouchHelperCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Click
    protected void onNewCentralBtnClick() {
        getPresenter().goToCreateCentral();
    }

    @Bean
    protected CentralViewAdapter adapter;

    /**
     * Menu actions apply to the central of the row whose icon was tapped. Unknown item ids return
     * false so the menu treats them as unhandled.
     */
    private void showCentralPopupMenu(final View v, final Central central) {
        final PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.main_item_menu);
        popupMenu.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case R.id.menu_centrals_edit:
                    getPresenter().goToEditCentral(central);
                    return true;
                case R.id.menu_centrals_qr_export:
                    // The central is stored because the QR export continues after the password
                    // dialog, where it is read back through getCentralFromMenu.
                    this.centralFromMenu = central;
                    getPresenter().prepareQRCodePasswordEntryPopup();
                    return true;
                case R.id.menu_centrals_remove:
                    getPresenter().prepareRemoveCentralPopup(central);
                    return true;
            }
            return false;
        });
        popupMenu.show();
    }

    private BroadcastReceiver notifReviever;

    /**
     * The receiver asks the presenter to reload centrals for each NOTIFICATION_INTENT broadcast.
     * It is registered here and unregistered in onDestroy, so it covers the whole lifetime of the
     * activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        notifReviever = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                getPresenter().refreshCentrals();
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("pl.bralelix.gxcontrol.NOTIFICATION_INTENT");

        registerNotifReceiver();
    }

    /**
     * Back first closes an open drawer. Next, it pops the platform fragment back stack or leaves a
     * screen that is not the task root. Only on the root screen with nothing to pop does the
     * presenter decide what back does.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else if (getFragmentManager().getBackStackEntryCount() != 0 || !isTaskRoot()) {
            super.onBackPressed();
        } else {
            getPresenter().onBackPressed();
        }
    }

    /**
     * Binding starts here but is released only in onDestroy. The bound flag keeps each later
     * onStart from binding a second time.
     */
    @Override
    protected void onStart() {
        super.onStart();
        bindService();
        // The initial navigation is requested by the intent's initialNavigationRequired extra.
        getPresenter().initialNavigationRequired = initialNavigationRequired;
    }

    /**
     * The waiting dialog is dismissed before teardown so its window is not left attached to a
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        hideWaitingDialog();
        unbindService();
        unregisterNotifReceiver();
        super.onDestroy();
    }

    /**
     * unregisterReceiver throws when the receiver is not registered. The exception is caught and
     * logged, so calling this more than once does no harm.
     */
    public void unregisterNotifReceiver() {
        try {
            unregisterReceiver(notifReviever);
        } catch (Exception e) {
            Debug.d("Broadcast receiver is already unregister");
        }
    }

    public void registerNotifReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("pl.bralelix.gxcontrol.NOTIFICATION_INTENT");

        registerReceiver(notifReviever, filter);
    }

    /**
     * Unbinds only while the flag says a binding is held, then clears the flag so a second call
     * does nothing.
     */
    protected void unbindService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    /**
     * The flag is set right after the bind request, before onServiceConnected runs, so repeated
     * calls cannot request a second binding.
     */
    protected void bindService() {
        if (!bound) {
            bindService(new Intent(this, ServerCommunicationService.class), serviceConnection, BIND_AUTO_CREATE);
            bound = true;
        }
    }

    /**
     * Set from the binder in onServiceConnected; stays null until the service connects.
     */
    protected ServerCommunicationService serverCommunicationService;
    private boolean bound;

    /**
     * Every selection closes the drawer and returns true, including ids the switch does not
     * handle.
     */
    @Override
    public boolean onNavigationItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_central:
                getPresenter().goToCreateCentral();
                break;
            case R.id.action_settings:
                getPresenter().goToSettings();
                break;
            case R.id.action_notifications:
                getPresenter().goToSystemNotifications();
                break;
            case R.id.action_about:
                getPresenter().prepareAboutAppPopup();
                break;
            case R.id.action_exit:
                getPresenter().closeApplication();
                break;
        }

        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    /**
     * The layout is inflated with the builder's context so the views use the dialog theme. The
     * dialog provides the parent, so null is passed here.
     */
    public void showAboutDialog(String appVersion) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        ViewGroup customView = (ViewGroup) LayoutInflater.from(builder.getContext()).inflate(R.layout.d_about_app, null);

        ((TextView) customView.findViewById(R.id.tv_version)).setText(appVersion);

        customView.findViewById(R.id.bt_rate).setOnClickListener(view -> getPresenter().goToRateApp());
        customView.findViewById(R.id.bt_website).setOnClickListener(view -> getPresenter().goToBralelixWebsite());

        builder.setTitle(R.string.navigation_about_app)
                .setView(customView)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * The binder is cast to the service's own binder type, which works for a service running in
     * the same process. A sticky ServerConnectionMessage is posted so subscribers that register
     * later still receive it.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            ServerCommunicationService.ServerServiceBinder serviceBinder = (ServerCommunicationService.ServerServiceBinder) binder;
            serverCommunicationService = serviceBinder.getService();
            final ServerConnectionMessage message = new ServerConnectionMessage();
            EventBus.getDefault().postSticky(message);
            bound = true;
        }

        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            bound = false;
        }
    };

    /**
     * Replaces the whole list. A null or empty list leaves the adapter empty and shows the
     * new-central button. notifyDataSetChanged runs in both cases so the clear is also shown.
     */
    public void showCentrals(List<Central> list) {
        adapter.clear();
        if (null != list && list.size() > 0) {
            newCentralBtn.setVisibility(View.GONE);
            adapter.addAll(list);
        } else {
            newCentralBtn.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The central is removed only when "yes" is chosen; "no" just closes the dialog.
     */
    public void showRemoveCentralDialog(Central central, String centralAlias) {
        new AlertDialog.Builder(this)
                .setTitle(centralAlias)
                .setMessage(R.string.confirm_remove_device)
                .setNegativeButton(R.string.no, null)
                .setPositiveButton(R.string.yes, (dialogInterface, i) ->
                        getPresenter().removeCentral(central))
                .show();
    }

    /**
     * There is no target fragment; only the request code QRCODE_PASSWORD is attached, and the
     * dialog can read it back with getTargetRequestCode.
     */
    public void showQrCodePasswordDialog() {
        DialogFragment dialogFragment = QrCodePasswordDialog_.builder()
                .titleRes(R.string.qr_export_protection)
                .build();
        dialogFragment.setTargetFragment(null, QRCODE_PASSWORD);
        dialogFragment.show(getSupportFragmentManager(), "dialog");
    }

    Central centralFromMenu;

    public Central getCentralFromMenu() {
        return centralFromMenu;
    }

    public void showQrCodeDialog(QrExportDialog qrExportDialog) {
        qrExportDialog.show(getSupportFragmentManager(), "dialog");
    }

    private AlertDialog waitingDialog;

    /**
     * Each call builds a new dialog and replaces the field. The dialog cannot be cancelled, so the
     * abort button, which tells the presenter, is the only way out.
     */
    public void showWaitingDialog() {
        waitingDialog = new ProgressDialogBuilder(this)
                .setTitle(R.string.waiting_title)
                .setMessage(R.string.waiting)
                .setCancelable(false)
                .setPositiveButton(R.string.abort_connecting, (dialog, which) -> getPresenter().onWaitingDialogCancel())
                .create();

        waitingDialog.show();
    }

    /**
     * Dismisses the dialog but keeps the reference, so a dialog shown earlier can still be found
     * by updateWaitingDialog.
     */
    public void hideWaitingDialog() {
        if (waitingDialog != null) {
            waitingDialog.dismiss();
        }
    }

    /**
     * Returns the dialog unshown so callers can change it before calling show.
     */
    protected AlertDialog buildErrorDialog(final String message) {
        return new AlertDialog.Builder(this)
                .setTitle(R.string.error_title)
                .setPositiveButton(R.string.close, null)
                .setMessage(message)
                .create();
    }

    public void showErrorDialog(String reason) {
        buildErrorDialog(reason).show();
    }

    public void showErrorDialog(int messageResId) {
        showErrorDialog(getString(messageResId));
    }

    /**
     * Does nothing if no waiting dialog has been created. Otherwise it replaces the text of the
     * view with id android.R.id.text1 inside the dialog.
     */
    public void updateWaitingDialog(int messageResId) {
        if (waitingDialog == null) return;

        TextView message = waitingDialog.findViewById(android.R.id.text1);
        message.setText(messageResId);
    }
}
