/*
 * Stand-in for the Overlay of the TourGuide library, which no package registry serves: only the
 * members this app calls. It describes the dimmed layer that TourGuide.playOn puts over the screen.
 */
package tourguide.tourguide;

import android.view.View;
import android.view.animation.Animation;

public class Overlay {

    public enum Style {
        CIRCLE, RECTANGLE
    }

    Animation enterAnimation;
    Animation exitAnimation;
    boolean disableClick;
    /**
     * Style and hole radius go unused in this stub, whose overlay has no hole; TourGuide cuts one
     * around the target.
     */
    Style style = Style.RECTANGLE;
    int holeRadius;
    View.OnClickListener onClickListener;

    public Overlay setEnterAnimation(Animation enterAnimation) {
        this.enterAnimation = enterAnimation;
        return this;
    }

    public Overlay setExitAnimation(Animation exitAnimation) {
        this.exitAnimation = exitAnimation;
        return this;
    }

    public Overlay disableClick(boolean disableClick) {
        this.disableClick = disableClick;
        return this;
    }

    public Overlay setStyle(Style style) {
        this.style = style;
        return this;
    }

    public Overlay setHoleRadius(int holeRadius) {
        this.holeRadius = holeRadius;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
        return this;
    }
}
