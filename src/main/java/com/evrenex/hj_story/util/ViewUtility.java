package com.evrenex.hj_story.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fade helpers for overlays and pages.
 */
public class ViewUtility {
	static final int FADE_DURATION = 300;

	/**
	 * A fade-out whose end action is skipped once another fade replaces it.
	 */
	private static class FadeOut extends AlphaAnimation {
		boolean done = false;

		FadeOut() {
			super(1.0f, 0.0f);
		}
	}

	/**
	 * Stops any fade on the view. A replaced fade-out does not run its end action, even though
	 * clearing it reports its end.
	 */
	private static void stopFade(View view) {
		Animation old = view.getAnimation();
		if (old instanceof FadeOut) {
			((FadeOut)old).done = true;
		}
		view.clearAnimation();
	}

	public static void fadeInView(View view) {
		stopFade(view);
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(FADE_DURATION);
		view.startAnimation(fadeIn);
	}

	/**
	 * Fades the view out and then runs onEnd once; onEnd is expected to hide or remove the view.
	 * The view stays transparent until then, and its animation is cleared just before onEnd so a
	 * later show draws it fully. A fade started on the view before the end cancels onEnd.
	 */
	public static void fadeOutView(final View view, final Runnable onEnd) {
		stopFade(view);
		final FadeOut fadeOut = new FadeOut();
		fadeOut.setDuration(FADE_DURATION);
		fadeOut.setFillAfter(true);
		fadeOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				// On a device this arrives from a Handler message, not from inside draw, so the
				// view may be removed here.
				if (fadeOut.done) return;
				fadeOut.done = true;
				view.clearAnimation();
				if (onEnd != null) onEnd.run();
			}
		});
		view.startAnimation(fadeOut);
	}
}
