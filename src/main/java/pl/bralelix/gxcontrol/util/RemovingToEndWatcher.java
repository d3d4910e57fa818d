/*
 * Truncates the text after each deletion or mid-text insertion, keeping only what precedes the
 * edit point.
 */
package pl.bralelix.gxcontrol.util;

import android.text.Editable;
import android.text.TextWatcher;

public class RemovingToEndWatcher implements TextWatcher {

    private Integer removeFromPosition;

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (after == 0) {
            removeFromPosition = start;// deletion
        } else if (start < s.length() && after != s.length() && count == 0) {
            // For example, inserting "9" at index 1 of "1234" gives "19234", and everything from
            // index 2 is then cut, leaving "19".
            removeFromPosition = start + 1; // addition in the middle
        } else {
            removeFromPosition = null;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // The delete re-enters beforeTextChanged as a deletion at the same position, and this
        // length check then stops a second delete.
        if (removeFromPosition != null && removeFromPosition < s.length()) {
            s.delete(removeFromPosition, s.length());
        }
    }
}
