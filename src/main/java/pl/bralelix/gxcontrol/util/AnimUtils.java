/*
 * Animates a view's height to show it by growing from its current or zero height, or to hide it by
 * shrinking to zero. Every overload ends in expand or collapse with a duration in milliseconds.
 * That duration comes directly from the caller, from a Duration constant, or from the view's
 * height in dp divided by a speed factor. Both methods first call measure(0, 0) to find the
 * content height, then set layoutParams.height on each frame.
 */
package pl.bralelix.gxcontrol.util;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Util to expand or collapse view.
 */
public class AnimUtils {

	/**
	 * Fixed animation lengths in milliseconds.
	 */
	public enum Duration {
		VERY_SHORT(200),
		SHORT(500),
		MEDIUM(1000),
		LONG(2000);

		private final int val;

		Duration(int val) {
			this.val = val;
		}

		public int getVal() {
			return val;
		}
	}

	/**
	 * Factors that divide the view height in dp; a smaller factor gives a longer animation.
	 */
	public enum Speed {
		SLOW(0.25f),
		MEDIUM(0.5f),
		FAST(1.0f);

		private final float speedFactor;

		Speed(float speedFactor) {
			this.speedFactor = speedFactor;
		}
	}

	public static void expand(final View view, int duration) {
		// A measure spec of 0 is unspecified mode, so the measured height is the content's natural
		// height, not the current one.
		view.measure(0, 0);
		final int targetHeight = view.getMeasuredHeight();
		final int initialHeight = view.getHeight();

		// Nothing to do when the view is already fully expanded.
		if (targetHeight == initialHeight && view.getVisibility() == View.VISIBLE) {
			return;
		}

		int startHeight = 0;
		// A gone view starts at height 0 and is made visible only after its height is zeroed, so
		// it grows from nothing.
		if (view.getVisibility() == View.GONE) {
			view.getLayoutParams().height = 0;
			view.requestLayout();
			view.setVisibility(View.VISIBLE);

		} else {
			// Partially expanded view needs only the remaining part of the duration.
			duration -= (float) initialHeight / (float) targetHeight * duration;
			startHeight = initialHeight;
		}

		final int finalInitialHeight = startHeight;
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Linear step from the start height to the target as interpolatedTime goes from 0
				// to 1.
				int newHeight = (int) (finalInitialHeight + (targetHeight - finalInitialHeight) * interpolatedTime);
				view.getLayoutParams().height = newHeight;
				view.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// If the view is taller than its target the duration went negative, and Math.abs turns it
		// back into a positive length.
		anim.setDuration(Math.abs(duration));
		view.startAnimation(anim);
	}

	public static void expand(final View view) {
		expand(view, Speed.MEDIUM);
	}

	public static void expand(final View view, float speedFactor) {
		expand(view, calcDurationForSpeed(view, speedFactor));
	}

	public static void expand(final View view, Speed speed) {
		expand(view, calcDurationForSpeed(view, speed.speedFactor));
	}

	public static void expand(final View view, Duration duration) {
		expand(view, duration.val);
	}

	public static void collapse(final View view, int duration) {
		view.measure(0, 0);
		final int measuredHeight = view.getMeasuredHeight();
		final int initialHeight = view.getHeight();

		if (view.getVisibility() == View.GONE || initialHeight == 0) {
			return;
		}

		final Animation animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame the view is hidden and its layout height is set back to its
				// measured height.
				if (interpolatedTime == 1) {
					view.setVisibility(View.GONE);
					view.getLayoutParams().height = measuredHeight;

				} else {
					view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					view.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// collapse speed depends on the current view height.
		duration = (int) (duration * ((float)initialHeight / (float) measuredHeight));
		animation.setDuration(Math.abs(duration));
		view.startAnimation(animation);
	}

	public static void collapse(final View view) {
		collapse(view, Speed.MEDIUM);
	}

	public static void collapse(final View view, float speedFactor) {
		collapse(view, calcDurationForSpeed(view, speedFactor));
	}

	public static void collapse(final View view, Speed speed) {
		collapse(view, calcDurationForSpeed(view, speed.speedFactor));
	}

	public static void collapse(final View view, Duration duration) {
		collapse(view, duration.val);
	}

	private static int calcDurationForSpeed(View view, float speedFactor) {
		view.measure(0, 0);
		// Pixels are turned into dp and divided by the factor to give milliseconds: 200 px at
		// density 2 is 100 dp, and MEDIUM (0.5) gives 200 ms.
		return (int) ((view.getMeasuredHeight() / view.getContext().getResources().getDisplayMetrics().density) / speedFactor);
	}
}
