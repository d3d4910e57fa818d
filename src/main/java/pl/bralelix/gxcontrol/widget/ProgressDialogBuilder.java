/*
 * Builds an AlertDialog whose message appears in the custom d_progress layout instead of the
 * standard message area.
 */
package pl.bralelix.gxcontrol.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import pl.bralelix.gxcontrol.R;

public class ProgressDialogBuilder extends AlertDialog.Builder {

    private CharSequence message;

    public ProgressDialogBuilder(Context context) {
        super(context);
    }

    public ProgressDialogBuilder(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Both setMessage overrides store the text here and skip super, so the standard message view
     * stays empty; call them before create.
     */
    @Override
    public AlertDialog.Builder setMessage(CharSequence message) {
        this.message = message;
        return this;
    }

    @Override
    public AlertDialog.Builder setMessage(int id) {
        this.message = getContext().getString(id);
        return this;
    }

    @Override
    public AlertDialog create() {
        AlertDialog dialog = super.create();
        LayoutInflater inflater = dialog.getLayoutInflater();
        // The message goes into text1 of the inflated layout; if no message was set it is null,
        // and the view shows nothing.
        View view = inflater.inflate(R.layout.d_progress, null);
        ((TextView) view.findViewById(android.R.id.text1)).setText(message);
        dialog.setView(view);
        return dialog;
    }
}
