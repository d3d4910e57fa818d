package pl.bralelix.gxcontrol.features;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import pl.bralelix.gxcontrol.app.Prefs_;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.features.settings.password.PasswordHelper;
import pl.bralelix.gxcontrol.features.systemNotification.SystemNotificationsActivity_;

@RunWith(RobolectricTestRunner.class)
public class SecuredActivityTest {

    private ActivityController<SystemNotificationsActivity_> controller;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        String salt = PasswordHelper.generateSalt();
        new Prefs_(app).edit()
                .passwordEnabled().put(true)
                .salt().put(salt)
                .password().put(PasswordHelper.generateHash("secret1", salt))
                .apply();
        // the start screen has opened the database before any screen behind the password
        DatabaseHelper.getInstance(app);
        controller = Robolectric.buildActivity(SystemNotificationsActivity_.class,
                SystemNotificationsActivity_.intent(app).get()).setup();
    }

    /**
     * The app goes to the background and comes back, as the application's lifecycle callbacks see
     * it.
     */
    private AlertDialog backgroundAndReturn() {
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void enter(AlertDialog prompt, String password) {
        editText(prompt.getWindow().getDecorView()).setText(password);
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void actionsWaitForTheRightPassword() {
        AlertDialog prompt = backgroundAndReturn();
        assertTrue(prompt.isShowing());
        SystemNotificationsActivity_ activity = controller.get();
        int[] ran = {0};
        activity.whenAppUnlocked(() -> ran[0]++);
        assertEquals(0, ran[0]);

        enter(prompt, "wrong");
        assertTrue(prompt.isShowing());
        assertEquals(0, ran[0]);

        enter(prompt, "secret1");
        assertFalse(prompt.isShowing());
        assertEquals(1, ran[0]);
        // unlocked: the next action runs at once
        activity.whenAppUnlocked(() -> ran[0]++);
        assertEquals(2, ran[0]);
    }
}
