/*
 * Tests what happens from launch: the start screen, first-start choices, the password lock on
 * returning from the background, and the store-update check. launch, next, dialog and
 * backgroundAndReturn come from AppTest. launchWithPassword sets a password through the
 * first-start dialog shown when firstStart is true, and enterPassword answers whichever password
 * prompt is showing. The store stub publishes a version for the app's package, and the update
 * check compares it with the installed version off the main thread.
 */
package pl.bralelix.gxcontrol.features.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.AppTest;
import pl.bralelix.gxcontrol.features.main.MainActivity_;
import pl.bralelix.gxcontrol.features.managment.CreateCentralActivity_;
import pl.bralelix.gxcontrol.features.start.service.HandleUpdateService;

public class StartActivityTest extends AppTest {

    @Test
    public void startScreenShowsDateAndVersionThenTheCentralsList() throws Exception {
        addCentral("Home", central.getImeiOrMac(), central.getCode());
        addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");

        StartActivity start = launch();

        // Version and build date are shown on the start screen before it moves on to the main
        // screen.
        assertEquals("v1.0.37", ((TextView) start.findViewById(R.id.tv_version)).getText().toString());
        assertEquals("2021-11-10", ((TextView) start.findViewById(R.id.tv_date)).getText().toString());
        MainActivity_ main = next(MainActivity_.class);
        // One row per stored central.
        assertEquals(2, ((RecyclerView) main.findViewById(android.R.id.list)).getChildCount());
    }

    @Test
    public void firstStartWithNoCentralGoesToTheAddCentralWizard() {
        prefs.firstStart().put(true);
        launch();

        // Declining the first-start dialog with no central stored ends in the add-central wizard
        // opened over the main screen.
        click(this.<AlertDialog>dialog().getButton(AlertDialog.BUTTON_NEGATIVE));

        next(MainActivity_.class);
        next(CreateCentralActivity_.class);
        assertFalse(prefs.firstStart().get());
    }

    @Test
    public void passwordSetAtFirstStartIsAskedOnReturnFromTheBackground() throws Exception {
        addCentral("Home", central.getImeiOrMac(), central.getCode());
        addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        prefs.firstStart().put(true);
        launch();
        // The first-start dialog asks for a password, and this one becomes the app password.
        enterPassword("secret1");
        MainActivity_ main = next(MainActivity_.class);

        backgroundAndReturn();

        AlertDialog prompt = dialog();
        assertTrue(prompt.isShowing());
        enterPassword("secret2");
        // A wrong password keeps the prompt up and puts the wrong_password error on its field.
        assertTrue(prompt.isShowing());
        assertEquals(main.getString(R.string.wrong_password), first(prompt.getWindow().getDecorView(), EditText.class).getError());
        enterPassword("secret1");
        assertFalse(prompt.isShowing());
    }

    @Test
    public void secondReturnFromTheBackgroundAsksForThePasswordAgain() throws Exception {
        addCentral("Home", central.getImeiOrMac(), central.getCode());
        addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        launchWithPassword("Zq8#xy!2");
        backgroundAndReturn();
        enterPassword("Zq8#xy!2");

        backgroundAndReturn();

        // Unlocking once does not keep the app unlocked for later returns.
        assertTrue(this.<AlertDialog>dialog().isShowing());
    }

    @Test
    public void tooManyWrongPasswordsOfferTheReset() throws Exception {
        addCentral("Home", central.getImeiOrMac(), central.getCode());
        addCentral("Office", "0A1B2C3D4E5F", "0011223344556677");
        launchWithPassword("secret1");

        backgroundAndReturn();
        // After three wrong tries the dialog offers the reset through its neutral button, and the
        // positive button confirms it.
        for (int i = 0; i < 3; i++) {
            enterPassword("wrong" + i);
        }
        click(this.<AlertDialog>dialog().getButton(AlertDialog.BUTTON_NEUTRAL));
        click(this.<AlertDialog>dialog().getButton(AlertDialog.BUTTON_POSITIVE));

        // The reset clears the password to an empty string and deletes every central, then
        // restarts at the start screen.
        assertEquals("", prefs.password().get());
        assertEquals(0L, (long) db.getCentralsDao().getCentralsCount());
        next(StartActivity_.class);
    }

    @Test
    public void newerVersionInTheStoreShowsTheUpdateNotificationThatOpensTheStorePage() throws Exception {
        store.publish(app.getPackageName(), "1.0.38");
        launch();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The check runs asynchronously, so the test polls until the single notification is
        // posted.
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        Notification update = shadowOf(notifications).getAllNotifications().get(0);
        assertTrue(shadowOf(update).getContentText().toString().contains("1.0.38"));
        assertEquals("app-update", notifications.getNotificationChannel(update.getChannelId()).getId());

        tap(HandleUpdateService.class);
        // Tapping the notification opens the store page for the app's package.
        assertEquals("market://details?id=" + app.getPackageName(), shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void olderVersionInTheStoreShowsNoUpdate() throws Exception {
        // This version has a fourth part but is still older than the installed one, so no
        // notification may follow.
        store.publish(app.getPackageName(), "1.0.36.9");
        launch();

        // the check runs on AsyncTask's serial executor: a task after it waits for it
        FutureTask<Void> after = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(after);
        after.get(20, TimeUnit.SECONDS);
        // Runs any main-thread work the check posted before it finished.
        idle();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    private void launchWithPassword(String password) {
        prefs.firstStart().put(true);
        launch();
        enterPassword(password);
        next(MainActivity_.class);
    }

    /** Types into the password dialog showing and confirms. */
    private void enterPassword(String password) {
        AlertDialog dialog = dialog();
        first(dialog.getWindow().getDecorView(), EditText.class).setText(password);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }
}
