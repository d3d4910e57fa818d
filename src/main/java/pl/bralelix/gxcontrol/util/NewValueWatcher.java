/*
 * Text watcher base that ignores the before and during callbacks and gives the whole text to
 * onNewValue after each change.
 */
package pl.bralelix.gxcontrol.util;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Detects new text value.
 */
public abstract class NewValueWatcher implements TextWatcher
{

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Not implemented.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Not implemented.
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Passes the full current text, not only the changed part.
        onNewValue(s.toString());
    }

    public abstract void onNewValue(String new_value);

}
