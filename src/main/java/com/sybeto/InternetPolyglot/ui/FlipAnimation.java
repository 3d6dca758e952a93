package com.sybeto.InternetPolyglot.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Turns a card over around its vertical axis. Halfway through, when the card stands edge on, the
 * face is hidden and the back shown; after reverse() the back is hidden and the face shown.
 */
public class FlipAnimation extends Animation {
	private final Camera mCamera = new Camera();
	private View mFromView;
	private View mToView;
	private float mCenterX;
	private float mCenterY;
	private boolean mForward = true;

	public FlipAnimation(View face, View back) {
		mFromView = face;
		mToView = back;
		setDuration(500);
		setFillAfter(false);
		setInterpolator(new AccelerateDecelerateInterpolator());
	}

	public void reverse() {
		mForward = false;
		View swap = mToView;
		mToView = mFromView;
		mFromView = swap;
	}

	@Override
	public void initialize(int width, int height, int parentWidth, int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
		// applyTransformation rotates about these centres, so initialize must run before the first
		// frame is applied.
		mCenterX = width / 2f;
		mCenterY = height / 2f;
	}

	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		// Degrees of turn at this point: for example, 0.4 gives 72, and 0.75 gives 135, which the
		// next step brings to -45 so the other side turns the rest of the way.
		float degrees = (float) (180.0 * interpolatedTime);
		if (interpolatedTime >= 0.5f) {
			// the second half shows the other side, turned the rest of the way
			degrees -= 180f;
			// After the first swap the from-view is GONE, so later frames past halfway leave the
			// visibilities alone.
			if (mFromView.getVisibility() != View.GONE) {
				mFromView.setVisibility(View.GONE);
				mToView.setVisibility(View.VISIBLE);
			}
		}
		// Reversed, the card turns the opposite way, undoing the forward flip.
		if (!mForward) {
			degrees = -degrees;
		}
		Matrix matrix = t.getMatrix();
		mCamera.save();
		mCamera.rotateY(degrees);
		mCamera.getMatrix(matrix);
		mCamera.restore();
		// Rotation is about the view's centre: the centre is moved to the origin, rotated, then
		// moved back.
		matrix.preTranslate(-mCenterX, -mCenterY);
		matrix.postTranslate(mCenterX, mCenterY);
	}
}
