/*
 * Shrinks a view's height from the given expanded height down to zero, showing the view while it
 * animates and hiding it once the animation ends.
 */
package eu.dranotro.android.neutralizer.view.anim;

import android.view.View;
import android.view.animation.Animation;

public class CollapseAnimation extends HeightAnimation {

	public CollapseAnimation(View view, int expandedHeight) {
		super(view, expandedHeight, 0);
		setAnimationListener(new AnimationListener());
	}

	protected class AnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
			getView().setVisibility(View.VISIBLE);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// GONE rather than INVISIBLE, so the collapsed view also stops taking any space in its
			// parent's layout.
			getView().setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

	}

}
