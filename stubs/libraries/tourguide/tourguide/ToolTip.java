/*
 * Stand-in for the ToolTip of the TourGuide library, which no package registry serves: only the
 * members this app calls. It describes the text that TourGuide.playOn shows beside its target.
 */
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;

public class ToolTip {

    String description;
    int gravity = Gravity.BOTTOM;
    int backgroundColor = Color.DKGRAY;
    View.OnClickListener onClickListener;

    public ToolTip setDescription(String description) {
        this.description = description;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
