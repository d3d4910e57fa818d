/*
 * Builds overlays and a skip tooltip for an introduction tour with the TourGuide library. Every
 * overlay starts from the same base: 600 ms fades in and out, each with fillAfter so the end alpha
 * stays, plus disableClick(true). The public factories then add a rectangle or a circle hole and
 * the caller's click listener. getSkipIntro starts a click-technique guide on the given view right
 * away and returns it.
 */
package pl.bralelix.gxcontrol.util;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import pl.bralelix.gxcontrol.R;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class IntroUtils {

    /**
     * Hole radius for the big circle overlay, passed to setHoleRadius.
     */
    private static final int big_circle_radius = 100;

    /**
     * Hole radius for the small circle overlay.
     */
    private static final int small_circle_radius = 50;

    /**
     * Fades from transparent to opaque; each call makes a new instance.
     */
    private static Animation getEnterAnimation() {
        Animation enter = new AlphaAnimation(0f, 1f);
        enter.setDuration(600);
        enter.setFillAfter(true);
        return enter;
    }

    private static Animation getExitAnimation() {
        Animation exit = new AlphaAnimation(1f, 0);
        exit.setDuration(600);
        exit.setFillAfter(true);
        return exit;
    }

    /**
     * Each call builds a new Overlay and new animations, so the style and listener set by one
     * factory never reach another overlay.
     */
    private static Overlay getDefaultOverlay() {
        return new Overlay()
                .setEnterAnimation(getEnterAnimation())
                .setExitAnimation(getExitAnimation())
                .disableClick(true);
    }

    public static Overlay getRectangleOverlay(OnClickListener onClickListener) {
        return getDefaultOverlay().setStyle(Overlay.Style.RECTANGLE)
                .setOnClickListener(onClickListener);
    }

    public static Overlay getBigCircleOverlay(OnClickListener onClickListener) {
        return getDefaultOverlay().setStyle(Overlay.Style.CIRCLE)
                .setHoleRadius(big_circle_radius)
                .setOnClickListener(onClickListener);
    }

    public static Overlay getSmallCircleOverlay(OnClickListener onClickListener) {
        return getDefaultOverlay().setStyle(Overlay.Style.CIRCLE)
                .setHoleRadius(small_circle_radius)
                .setOnClickListener(onClickListener);
    }

    public static TourGuide getSkipIntro(Activity activity, View listeningView, OnClickListener listener) {
        // playOn shows the guide on listeningView at once. The tooltip text is intro_skip
        // uppercased in the default locale, placed left and top, with the primary color as
        // background.
        return TourGuide.init(activity)
                .with(TourGuide.Technique.CLICK)
                .setToolTip(
                        new ToolTip()
                                .setDescription(activity.getString(R.string.intro_skip).toUpperCase())
                                .setGravity(Gravity.LEFT | Gravity.TOP)
                                .setOnClickListener(listener)
                                .setBackgroundColor(activity.getResources().getColor(R.color.colorPrimary))
                )
                .playOn(listeningView);
    }
}
