package nc.zimme;

import android.view.View;
import android.view.animation.Animation;

/**
 * Listener of Util.applyRotation: when the first quarter turn ends, the view that turned is
 * hidden, the other is shown and turned the rest of the way back to 0 degrees.
 */
public final class DisplayNextView implements Animation.AnimationListener {
	private boolean mIsFront;
	private View mFront;
	private View mBack;

	public DisplayNextView(boolean isFront, View vFront, View vBack) {
		mIsFront = isFront;
		mFront = vFront;
		mBack = vBack;
	}

	public void onAnimationStart(Animation animation) {
	}

	public void onAnimationEnd(Animation animation) {
		mFront.post(new Runnable() {
			public void run() {
				View hide = mIsFront ? mFront : mBack;
				View show = mIsFront ? mBack : mFront;
				float centerX = show.getWidth() / 2.0f;
				float centerY = show.getHeight() / 2.0f;

				hide.setVisibility(View.GONE);
				show.setVisibility(View.VISIBLE);
				show.requestFocus();

				Flip3dAnimation rotation = new Flip3dAnimation(-90, 0, centerX, centerY);
				rotation.setDuration(500);
				rotation.setFillAfter(true);
				show.startAnimation(rotation);
			}
		});
	}

	public void onAnimationRepeat(Animation animation) {
	}
}
