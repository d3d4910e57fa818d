/*
 * Wires the keyboard's Done action on an EditText to a button click or to any Runnable. Every
 * overload ends in the Runnable version, which installs the editor listener.
 */
package pl.bralelix.gxcontrol.util;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

public class SubmitHelper {

    public static void submitByEnter(EditText editText, Button button) {
        submitByEnter(editText, () -> button);
    }

    /**
     * The positive button is looked up only when Done is pressed, so this can be set up before the
     * dialog is shown.
     */
    public static void submitByEnter(EditText editText, AlertDialog alertDialog) {
        submitByEnter(editText, () -> alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    public static void submitByEnter(EditText editText, android.app.AlertDialog alertDialog) {
        submitByEnter(editText, () -> alertDialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    public static void submitByEnter(EditText editText, Runnable actionPerformer) {
        editText.setOnEditorActionListener((v, actionId, event) -> {
            // Only Done is consumed; other actions return false so the EditText's default handling
            // still runs.
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                actionPerformer.run();
                return true;
            }
            return false;
        });
    }

    private interface LazyButtonProvider {
        Button getButton();
    }

    private static void submitByEnter(EditText editText, LazyButtonProvider buttonProvider) {
        submitByEnter(editText, () -> buttonProvider.getButton().performClick());
    }

}
