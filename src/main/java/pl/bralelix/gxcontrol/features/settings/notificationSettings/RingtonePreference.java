/*
 * Plain Preference subtype with the four standard constructors. It can be declared in preference
 * XML, and the fragment uses instanceof on it to send ringtone rows to the channel settings or the
 * ringtone picker.
 */
package pl.bralelix.gxcontrol.features.settings.notificationSettings;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

public class RingtonePreference extends Preference {
    public RingtonePreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public RingtonePreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public RingtonePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RingtonePreference(Context context) {
        super(context);
    }
}
