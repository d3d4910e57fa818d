/*
 * Settings screen built on SecuredActivity, with SettingsPresenter as its presenter. onNewIntent
 * forwards two actions to the main screen once the app is unlocked and then closes this screen.
 * Activity results are passed on to the fragment held in R.id.fragment. The toolbar serves as the
 * action bar, and up navigation acts like back.
 */
package pl.bralelix.gxcontrol.features.settings.mainSettings;

import android.content.Intent;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import nucleus.factory.RequiresPresenter;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.features.SecuredActivity;
import pl.bralelix.gxcontrol.features.main.MainActivity_;

@RequiresPresenter(SettingsPresenter.class)
public class SettingsActivity extends SecuredActivity<SettingsPresenter> {

    protected Toolbar toolbar;

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Forward these actions to the main screen once the app is unlocked
        if ("pl.bralelix.perfectacontrol.action.CONNECT_TO_CENTRAL".equals(intent.getAction())) {
            String action = intent.getAction();
            whenAppUnlocked(() -> {
                // The extra is read only when the unlock callback runs, not when the intent
                // arrives.
                String imeiOrMac = intent.getStringExtra("imeiOrMac");
                MainActivity_.intent(this).imeiOrMac(imeiOrMac).action(action).initialNavigationRequired(true).start();
                finish();
            });
            // Clearing the action keeps a later handling of this same intent from reconnecting
            // again. The action was read before, but only for CONNECT; OPEN_SYSTEM_NOTIF
            // keeps its action.
            intent.setAction(null);
        } else if ("pl.bralelix.perfectacontrol.action.OPEN_SYSTEM_NOTIF".equals(intent.getAction())) {
            whenAppUnlocked(() -> {
                MainActivity_.intent(this).action(intent.getAction()).initialNavigationRequired(true).start();
                finish();
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to the hosted settings fragment; with no fragment in that container,
        // only the superclass sees it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment);
        if (fragment != null) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected void setupToolbar() {
        // The toolbar must already be bound; the generated subclass calls this right after looking
        // it up.
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like back, and returning true marks it as handled.
        onBackPressed();
        return true;
    }
}
