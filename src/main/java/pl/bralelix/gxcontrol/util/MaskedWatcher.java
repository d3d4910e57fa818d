package pl.bralelix.gxcontrol.util;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

/**
 * Formats the text by a mask as it is typed: '#' takes a digit, 'H' a hex digit (upper-cased), and
 * any other mask character is a literal put in before the next typed character. Characters that do
 * not fit their slot are dropped, and the text stops at the mask's length.
 */
public class MaskedWatcher implements TextWatcher {

    private final String mask;
    private boolean formatting;

    public MaskedWatcher(String mask) {
        this.mask = mask;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // replace() below calls this watcher again, and the flag keeps that nested call from
        // formatting the text a second time.
        if (formatting) {
            return;
        }
        String formatted = format(s.toString());
        // Replacing only when the text changes avoids another edit and change event for text that
        // already fits the mask.
        if (!formatted.equals(s.toString())) {
            formatting = true;
            s.replace(0, s.length(), formatted);
            formatting = false;
        }
    }

    private String format(String text) {
        StringBuilder out = new StringBuilder();
        int position = 0;
        // Upper-casing first lets typed 'a' to 'f' fill 'H' slots. '#' slots still take digits
        // only.
        for (char c : text.toUpperCase(Locale.ENGLISH).toCharArray()) {
            // A typed character equal to the literal due next is kept as that literal. With mask
            // "##:##", typing ':' after "12" keeps it.
            if (position < mask.length() && isLiteral(mask.charAt(position)) && c == mask.charAt(position)) {
                out.append(c);
                position++;
                continue;
            }
            int slot = position;
            while (slot < mask.length() && isLiteral(mask.charAt(slot))) {
                slot++;
            }
            if (slot < mask.length() && fits(mask.charAt(slot), c)) {
                // The literals between the current position and the slot go in before the
                // character. With mask "##:##", typing "123" gives "12:3".
                out.append(mask, position, slot).append(c);
                position = slot + 1;
            }
        }
        return out.toString();
    }

    private static boolean isLiteral(char maskChar) {
        return maskChar != '#' && maskChar != 'H';
    }

    private static boolean fits(char maskChar, char c) {
        return maskChar == '#' ? c >= '0' && c <= '9' : (c >= '0' && c <= '9') || (c >= 'A' && c <= 'F');
    }
}
