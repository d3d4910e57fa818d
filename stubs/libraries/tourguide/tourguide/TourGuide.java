/*
 * Stand-in for the TourGuide library (intro tours), which no package registry serves: only the
 * members this app calls. playOn puts the overlay and the tooltip text over the activity's window,
 * next to the target view, and runs their click listeners; cleanUp takes them away.
 */
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class TourGuide {

    public enum Technique {
        CLICK
    }

    private final Activity activity;
    private ToolTip toolTip;
    private Overlay overlay;
    private View overlayView;
    private TextView toolTipView;

    private TourGuide(Activity activity) {
        this.activity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /**
     * This stub ignores the technique and returns itself; the library's TourGuide keeps it.
     */
    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        this.toolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        this.overlay = overlay;
        return this;
    }

    public TourGuide playOn(View target) {
        cleanUp();
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        if (overlay != null) {
            overlayView = new View(activity);
            // A plain half-transparent black layer over the whole window. This stub ignores the
            // overlay's style and hole radius and cuts no hole around the target, unlike the
            // library, whose overlay leaves the target showing.
            overlayView.setBackgroundColor(Color.argb(128, 0, 0, 0));
            overlayView.setClickable(overlay.disableClick);
            if (overlay.onClickListener != null) {
                overlayView.setOnClickListener(overlay.onClickListener);
            }
            if (overlay.enterAnimation != null) {
                overlayView.startAnimation(overlay.enterAnimation);
            }
            root.addView(overlayView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        if (toolTip != null) {
            toolTipView = new TextView(activity);
            toolTipView.setText(toolTip.description);
            toolTipView.setTextColor(Color.WHITE);
            toolTipView.setBackgroundColor(toolTip.backgroundColor);
            toolTipView.setPadding(24, 16, 24, 16);
            toolTipView.setOnClickListener(toolTip.onClickListener);
            root.addView(toolTipView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            toolTipView.post(() -> placeNextTo(toolTipView, target, toolTip.gravity));
        }
        return this;
    }

    private static void placeNextTo(View view, View target, int gravity) {
        int[] location = new int[2];
        target.getLocationInWindow(location);
        int x = location[0];
        int y = location[1] + target.getHeight();
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            y = location[1] - view.getHeight();
        }
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            x = location[0] - view.getWidth();
        }
        view.setX(Math.max(0, x));
        view.setY(Math.max(0, y));
    }

    public void cleanUp() {
        if (overlayView != null) {
            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
            overlayView = null;
        }
        if (toolTipView != null) {
            ((ViewGroup) toolTipView.getParent()).removeView(toolTipView);
            toolTipView = null;
        }
    }
}
