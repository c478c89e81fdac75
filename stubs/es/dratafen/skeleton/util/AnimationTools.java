// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Opens and closes a view by animating its height.
 */
public class AnimationTools {

	private static final long DURATION = 300;

	/**
	 * Shows the view and grows it from 0 to targetHeight pixels.
	 */
	public static void expand(View view, int targetHeight) {
		view.getLayoutParams().height = 0;
		view.setVisibility(View.VISIBLE);
		animateHeight(view, 0, targetHeight, false);
	}

	/**
	 * Shrinks the view to 0, then hides it.
	 */
	public static void collapse(View view) {
		animateHeight(view, view.getHeight(), 0, true);
	}

	private static void animateHeight(final View view, int from, int to, final boolean hideAtEnd) {
		ValueAnimator animator = ValueAnimator.ofInt(from, to);
		animator.setDuration(DURATION);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				view.getLayoutParams().height = (Integer) animation.getAnimatedValue();
				view.requestLayout();
			}
		});
		if (hideAtEnd) {
			animator.addListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					view.setVisibility(View.GONE);
				}
			});
		}
		animator.start();
	}
}
