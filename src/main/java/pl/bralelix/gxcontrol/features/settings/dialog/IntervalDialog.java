/*
 * Dialog fragment that lets the user pick a notification interval from 1 to 30 and hands it to its
 * target fragment. A subclass must find the two buttons and the picker and set currentValue before
 * calling setupNumberPicker and setupButtons.
 */
package pl.bralelix.gxcontrol.features.settings.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import androidx.appcompat.app.AppCompatDialogFragment;

import pl.bralelix.gxcontrol.R;

public class IntervalDialog extends AppCompatDialogFragment {
    /**
     * Extra key under which the chosen interval is put in the result intent.
     */
    public static final String EXTRA_INTERVAL = "interval";

    /**
     * Value shown first in the picker; the generated subclass fills it from the fragment
     * arguments.
     */
    protected int currentValue;

    protected Button positiveBtn;
    protected Button negativeBtn;
    protected NumberPicker numberPicker;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.notifications_interval);
        return dialog;
    }

    protected void setupNumberPicker() {
        numberPicker.setMaxValue(30);
        numberPicker.setMinValue(1);
        numberPicker.setValue(currentValue);
        // Blocking descendant focus keeps the picker's text field from taking focus, so the value
        // changes only by scrolling.
        numberPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        // Stops scrolling from passing 30 to reach 1 and the reverse.
        numberPicker.setWrapSelectorWheel(false);
    }

    protected void setupButtons() {
        positiveBtn.setText(R.string.ok);
        positiveBtn.setVisibility(View.VISIBLE);
        positiveBtn.setOnClickListener(view -> {
            // Dismisses, then calls the target fragment's onActivityResult directly with
            // RESULT_OK; a target fragment must have been set, or getTargetFragment returns null
            // here.
            dismiss();
            Intent intent = new Intent();
            intent.putExtra(EXTRA_INTERVAL, numberPicker.getValue());
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        });

        negativeBtn.setText(R.string.cancel);
        negativeBtn.setVisibility(View.VISIBLE);
        // Cancel closes the dialog and sends no result at all.
        negativeBtn.setOnClickListener(view -> dismiss());
    }
}
