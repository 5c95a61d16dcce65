/*
 * Grows a view's height from zero up to the given height, making it visible as the animation
 * starts so the growth is drawn.
 */
package eu.dranotro.android.neutralizer.view.anim;

import android.view.View;
import android.view.animation.Animation;

public class ExpandAnimation extends HeightAnimation {

	public ExpandAnimation(View view, int expandedHeight) {
		super(view, 0, expandedHeight);
		setAnimationListener(new AnimationListener());
	}

	protected class AnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
			getView().setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The view stays visible after expanding, at the final height set by the last frame.
			getView().setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}

}
