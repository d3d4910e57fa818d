/*
 * Hosts the notification settings screen on top of SecuredActivity. When a new intent arrives with
 * the connect-to-central or open-system-notification action, it waits for whenAppUnlocked, then
 * starts MainActivity_ with that action and closes itself. Activity results are passed on to the
 * fragment in the R.id.fragment container. The toolbar's up button is routed through the presenter
 * as a back press.
 */
package pl.bralelix.gxcontrol.features.settings.notificationSettings;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import nucleus.factory.RequiresPresenter;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.features.SecuredActivity;
import pl.bralelix.gxcontrol.features.main.MainActivity_;

@RequiresPresenter(NotificationSettingsPresenter.class)
public class NotificationSettingsActivity extends SecuredActivity<NotificationSettingsPresenter> {

    /**
     * Assigned by the subclass once the layout is set; setupToolbar relies on it being assigned
     * first.
     */
    protected Toolbar toolbar;

    @Override
    @SuppressWarnings("ConstantConditions")
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if ("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction())) {
            // The hand-off to MainActivity_ runs inside the unlock callback. The imeiOrMac extra
            // and the original action are forwarded, and finish() removes this screen from the
            // back stack.
            whenAppUnlocked(() -> {
                String imeiOrMac = intent.getStringExtra("imeiOrMac");
                MainActivity_.intent(this)
                        .imeiOrMac(imeiOrMac)
                        .action(intent.getAction())
                        .initialNavigationRequired(true)
                        .start();
                finish();
            });
        } else if ("pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            whenAppUnlocked(() -> {
                MainActivity_.intent(this)
                        .action(intent.getAction())
                        .initialNavigationRequired(true)
                        .start();
                finish();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is handed to the fragment in R.id.fragment after super runs. If no fragment
        // is attached, nothing more happens.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void setupToolbar() {
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Returning true marks the up press as handled; the presenter turns it into a back press.
        getPresenter().goBack();
        return true;
    }
}
