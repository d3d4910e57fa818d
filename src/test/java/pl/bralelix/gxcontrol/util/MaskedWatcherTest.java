package pl.bralelix.gxcontrol.util;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaskedWatcherTest {

    /**
     * This appends one key at a time, so the watcher sees each edit as typing would produce it.
     */
    private static String type(String mask, String keys) {
        EditText editText = new EditText(RuntimeEnvironment.getApplication());
        editText.addTextChangedListener(new MaskedWatcher(mask));
        for (char key : keys.toCharArray()) {
            editText.append(String.valueOf(key));
        }
        return editText.getText().toString();
    }

    /**
     * In the first case x is no hex digit, and after twelve digits the mask is full, so 6789 are
     * dropped.
     */
    @Test
    public void literalsArePutInAndCharactersThatDoNotFitAreDropped() {
        // hex slots take upper-cased hex digits only, and the text stops at the mask's end
        assertEquals("0A:BC:DE:F1:23:45", type("HH:HH:HH:HH:HH:HH", "0abcxdef123456789"));
        // digit slots take digits only; a typed literal is kept, not doubled
        assertEquals("35-693803-5", type("##-######-######-#", "35-6a93803 5"));
        // no literal is added before the next character is typed
        assertEquals("01 23", type("HH HH HH HH HH HH HH HH", "0123"));
    }
}
