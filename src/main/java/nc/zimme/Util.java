/*
 * Static helpers for view transitions: a 3D flip between a front and a back view, and horizontal
 * slides for a ViewSwitcher. applyRotation builds a Flip3dAnimation around the front view's center
 * and gives a DisplayNextView listener both views to act on when the flip ends. slideTransition
 * pairs an in and an out translation moving the same way before showing the next child. Every
 * animation lasts 500 ms and accelerates.
 */
package nc.zimme;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ViewSwitcher;

public class Util {
	
	static public void applyRotation(View vFront, View vBack, float start, float end, boolean isFront) {
		// Find the center of the container
		final float centerX = vFront.getWidth() / 2.0f;
		final float centerY = vFront.getHeight() / 2.0f;

		// Create a new 3D rotation with the supplied parameter
		// The animation listener is used to trigger the next animation
		final Flip3dAnimation rotation =
			new Flip3dAnimation(start, end, centerX, centerY);
		rotation.setDuration(500);
		rotation.setFillAfter(true);
		rotation.setInterpolator(new AccelerateInterpolator());
		rotation.setAnimationListener(new DisplayNextView(isFront, vFront, vBack));

		// isFront picks which view runs the flip, and the listener receives the same flag.
		if (isFront) {
			vFront.startAnimation(rotation);
		} else {
			vBack.startAnimation(rotation);
		}
	}
	
	// slideIn: 0 slides in from the left, 1 slides in from the right
	static public void slideTransition(ViewSwitcher v, int slideIn) {
		// Any other slideIn value keeps the switcher's previous animations but still advances it.
		if (slideIn == Constants.SLIDE_IN_FROM_LEFT) {
			v.setInAnimation(inFromLeftAnimation());
			v.setOutAnimation(outToRightAnimation());
		} else if (slideIn == Constants.SLIDE_IN_FROM_RIGHT) {
			v.setInAnimation(inFromRightAnimation());
			v.setOutAnimation(outToLeftAnimation());
		}
		v.showNext();
	}

	private static Animation inFromRightAnimation() {
		// Offsets are fractions of the parent width: 1.0 starts one full width to the right, and 0
		// ends in place.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,  0f
				);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		
		return inFromRight;
	}

	private static Animation outToLeftAnimation() {
		Animation outToLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,  0f
				);
		outToLeft.setDuration(500);
		outToLeft.setInterpolator(new AccelerateInterpolator());
		
		return outToLeft;
	}

	private static Animation inFromLeftAnimation() {
		Animation inFromLeft = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
				);
		inFromLeft.setDuration(500);
		inFromLeft.setInterpolator(new AccelerateInterpolator());
		
		return inFromLeft;
	}

	private static Animation outToRightAnimation() {
		Animation outToRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
				Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT, 0.0f
				);
		outToRight.setDuration(500);
		outToRight.setInterpolator(new AccelerateInterpolator());
		
		return outToRight;
	}
}
