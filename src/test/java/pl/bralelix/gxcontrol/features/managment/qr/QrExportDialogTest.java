/*
 * Drives the main screen the way a user exports a central as a QR code, then reads the code back
 * to prove it decrypts to that central. The database gets two centrals, and the communication
 * service is bound through Robolectric's shadow so the main activity can connect to it. The first
 * row's action menu opens a password dialog, and confirming it replaces that dialog with the
 * export dialog under the same fragment tag. The image's pixels are decoded with ZXing, decrypted
 * with the same password and parsed with Gson.
 */
package pl.bralelix.gxcontrol.features.managment.qr;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import pl.bralelix.gxcontrol.R;
import pl.bralelix.gxcontrol.app.Gx;
import pl.bralelix.gxcontrol.database.DatabaseHelper;
import pl.bralelix.gxcontrol.database.domain.Central;
import pl.bralelix.gxcontrol.features.main.MainActivity_;
import pl.bralelix.gxcontrol.features.main.service.ServerCommunicationService;
import pl.bralelix.gxcontrol.features.managment.model.CentralData;

/** A central exported from the main screen's item menu as a password-protected QR code. */
@RunWith(RobolectricTestRunner.class)
public class QrExportDialogTest {

    @Test
    public void exportedCodeReadsBackWithItsPassword() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ((Gx) app).clearAllData();
        DatabaseHelper db = DatabaseHelper.getInstance(app);
        db.getCentralsDao().create(new Central(null, 1L, "Home", "0123456789ABCDEF", "356938035643809", "600100200", 0));
        db.getCentralsDao().create(new Central(null, 2L, "Shop", "FEDCBA9876543210", "0A1B2C3D4E5F", "1234", 1));
        ServerCommunicationService service = Robolectric.buildService(ServerCommunicationService.class).create().get();
        // Makes the activity's bindService for this component receive the binder of the service
        // built above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, ServerCommunicationService.class), service.onBind(null));
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class, MainActivity_.intent(app).get())
                .setup().get();
        // Runs queued main-thread work so the list is filled before its rows are read.
        ShadowLooper.idleMainLooper();

        RecyclerView list = activity.findViewById(android.R.id.list);
        // Row 0 must be Home, as the asserts at the end check.
        list.getChildAt(0).findViewById(R.id.iv_central_actions).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.menu_centrals_qr_export));
        ShadowLooper.idleMainLooper();
        // Idling above ran the menu action, which shows the password dialog under the tag
        // "dialog".
        DialogFragment password = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ((EditText) password.getDialog().findViewById(R.id.et_password)).setText("Secret1");
        password.getDialog().findViewById(R.id.bt_positive).performClick();
        ShadowLooper.idleMainLooper();

        // The same tag now holds the export dialog, so the password dialog was replaced rather
        // than stacked.
        QrExportDialog export = (QrExportDialog) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        ImageView image = export.getDialog().findViewById(R.id.generated_qr);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        // A stride equal to the width copies the rows back to back, the row-major ARGB layout
        // RGBLuminanceSource takes.
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String scanned = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();

        // The scanned text parses as CentralData only after it is decrypted with the password
        // typed above.
        CentralData data = new Gson().fromJson(QrCodeDecryptor.decryptQRCode(scanned, "Secret1"), CentralData.class);
        assertEquals("Home", data.getName());
        assertEquals("356938035643809", data.getImeiOrMac());
        assertEquals("0123456789ABCDEF", data.getId());
    }
}
