/*
 * Dialog that shows a central's JSON as an encrypted QR code. Its three view-setup steps fill the
 * message, configure a single close button and build the image. For the image, the JSON is
 * encrypted with the password argument, drawn into a 600-pixel square bitmap and scaled to fit 80%
 * of the screen. Any failure while building the image is logged and replaces the message with
 * export_failed.
 */
package pl.bralelix.gxcontrol.features.managment.qr;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialogFragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import io.noties.debug.Debug;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;

import pl.bralelix.gxcontrol.R;

@EFragment(R.layout.d_generated_qr)
public class QrExportDialog extends AppCompatDialogFragment {

    /**
     * Width and height in pixels requested from the QR writer, also passed as the row stride when
     * copying pixels.
     */
    private static final int SIZE = 600;

    /**
     * JSON text to encrypt; it and password both come from the fragment arguments.
     */
    @FragmentArg
    protected String centralJson;
    @FragmentArg
    protected String password;
    @FragmentArg
    protected int titleRes;

    @FragmentArg
    protected int messageRes;
    @ViewById(R.id.generated_qr)
    protected ImageView image;

    @ViewById(android.R.id.text1)
    protected TextView text;

    @ViewById(R.id.bt_positive)
    protected Button positiveBtn;

    @ViewById(R.id.bt_negative)
    protected Button negativeBtn;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(titleRes);
        return dialog;
    }

    @AfterViews
    protected void setUpMessage() {
        text.setText(getString(messageRes));
    }

    @AfterViews
    protected void setupButtons() {
        positiveBtn.setText(R.string.close);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(v -> getDialog().dismiss());

        negativeBtn.setText(R.string.cancel);
        // Only the positive button is shown; the negative one is hidden but still given a dismiss
        // action.
        negativeBtn.setVisibility(View.GONE);
        negativeBtn.setOnClickListener(v -> getDialog().dismiss());
    }

    @AfterViews
    protected void setupQrBitmap() {
        try {
            // Any exception from encryption, bitmap creation or scaling lands in the catch below.
            String qr_content = QrCodeEncryptor.encryptQRCode(password, centralJson);
            Bitmap qr_bitmap = generateQrBitmap(qr_content);
            int imgHeight = qr_bitmap.getHeight();
            int imgWidth = qr_bitmap.getWidth();

            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            int maxWidth = (int) (metrics.widthPixels * 0.8f);
            int maxHeight = (int) (metrics.heightPixels * 0.8f);
            // True when the screen is taller than wide, as in portrait.
            boolean useHeightBound = maxHeight > maxWidth;
            int width = 0;
            int height = 0;
            float ratio = (float) imgHeight / imgWidth;
            // A QR bitmap is square, so ratio is 1 and the else branch runs. On a 1080x1920 screen
            // maxWidth 864 gives 864x864; on 1920x1080 width takes maxHeight 864, again 864x864,
            // so the shorter side bounds the code.
            if (ratio > 1) {
                if (!useHeightBound) {
                    height = maxHeight;
                    width = (int) (height / ratio);
                } else {
                    width = maxWidth;
                    height = (int) (ratio * width);
                }
            } else {
                if (useHeightBound) {
                    width = maxWidth;
                    height = (int) (width / ratio);
                } else {
                    width = maxHeight;
                    height = (int) (ratio * width);
                }
            }

            // filter is false, so modules are scaled without smoothing and their edges stay sharp.
            Bitmap newQr = Bitmap.createScaledBitmap(qr_bitmap, width, height, false);
            image.setImageBitmap(newQr);
            // WRAP_CONTENT plus the max sizes lets the view take the scaled bitmap's own size
            // within those bounds.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            image.setLayoutParams(lp);
            image.setMaxHeight(height);
            image.setMaxWidth(width);
        } catch (Exception e) {
            Debug.i("Exception in Qr Encryption");
            text.setText(R.string.export_failed);
        }
    }

    /**
     * Returns null when the writer rejects the content with IllegalArgumentException; other writer
     * failures are thrown as WriterException.
     */
    public static Bitmap generateQrBitmap(String qrCodeContent) throws WriterException {
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(qrCodeContent, BarcodeFormat.QR_CODE, SIZE, SIZE, null);
        } catch (IllegalArgumentException iae) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        int rowOffset = 0;
        for (int y = 0; y < height; y++) {
            // Pixels are stored row by row, so module (x, y) goes to y * width + x; with width
            // 600, (5, 2) lands at index 1205. Set modules become black and the rest white.
            rowOffset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[rowOffset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, SIZE, 0, 0, width, height);
        return bitmap;
    }

}
