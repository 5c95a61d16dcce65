/*
 * Animates a view's layout height between two values, and subclasses fix the direction. Each frame
 * rewrites the view's layout params and redraws the root view, with a decelerating ease.
 */
package eu.dranotro.android.neutralizer.view.anim;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

class HeightAnimation extends Animation {

	private View view;
	private int startHeight;
	private int deltaHeight;

	public HeightAnimation(View view, int startHeight, int endHeight) {
		this.view = view;
		this.startHeight = startHeight;
		// Stored as a signed difference, so the same formula both grows and shrinks. For a
		// collapse from 200, delta is -200.
		this.deltaHeight = endHeight - startHeight;
		setInterpolator(new DecelerateInterpolator());
	}

	@Override
	public boolean willChangeBounds() {
		// Tells the framework that this animation changes the view's bounds.
		return true;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		// interpolatedTime has already passed through the decelerate curve. For a collapse from
		// 200 at a curve value of 0.75: 200 + (-200 × 0.75) = 50.
		layoutParams.height = (int) (startHeight + deltaHeight * interpolatedTime);
		view.setLayoutParams(layoutParams);
		// Redraws from the root, so siblings shifted by the height change are redrawn too.
		view.getRootView().invalidate();
	}

	public View getView() {
		return view;
	}

}
