package com.obdarex.utils;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;

public class AnimationFactory {

	public enum FlipDirection {
		LEFT_RIGHT, RIGHT_LEFT
	}

	/**
	 * A card flip around the vertical axis. [0] turns fromView from flat to edge-on, [1] turns
	 * toView from edge-on to flat and starts when [0] ends; each lasts durationMs. The interpolator
	 * may be null.
	 */
	public static Animation[] flipAnimation(View fromView, View toView, FlipDirection dir, long durationMs, Interpolator interpolator) {
		float degrees = dir == FlipDirection.LEFT_RIGHT ? 90 : -90;
		Animation out = new FlipAnimation(0, degrees);
		Animation in = new FlipAnimation(-degrees, 0);
		out.setDuration(durationMs);
		// Stays edge-on after the end, until the caller hides fromView.
		out.setFillAfter(true);
		in.setDuration(durationMs);
		// Until it starts, toView is held edge-on (Animation fills before by default).
		in.setStartOffset(durationMs);
		if (interpolator != null) {
			out.setInterpolator(interpolator);
			in.setInterpolator(interpolator);
		}
		return new Animation[] { out, in };
	}

	public static Animation inFromRightAnimation(long duration, Interpolator interpolator) {
		return slide(1, 0, duration, interpolator);
	}

	public static Animation outToLeftAnimation(long duration, Interpolator interpolator) {
		return slide(0, -1, duration, interpolator);
	}

	public static Animation inFromLeftAnimation(long duration, Interpolator interpolator) {
		return slide(-1, 0, duration, interpolator);
	}

	public static Animation outToRightAnimation(long duration, Interpolator interpolator) {
		return slide(0, 1, duration, interpolator);
	}

	/**
	 * A horizontal move from fromX to toX, in parent widths.
	 */
	private static Animation slide(float fromX, float toX, long duration, Interpolator interpolator) {
		Animation anim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX, Animation.RELATIVE_TO_PARENT, toX,
				Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0);
		anim.setDuration(duration);
		if (interpolator != null) {
			anim.setInterpolator(interpolator);
		}
		return anim;
	}

	/**
	 * Rotates the view around its vertical centre line, in perspective.
	 */
	private static class FlipAnimation extends Animation {

		private float mFromDegrees;
		private float mToDegrees;
		private float mCenterX;
		private float mCenterY;
		private Camera mCamera;

		public FlipAnimation(float fromDegrees, float toDegrees) {
			mFromDegrees = fromDegrees;
			mToDegrees = toDegrees;
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
			mCenterX = width / 2f;
			mCenterY = height / 2f;
			mCamera = new Camera();
			// The camera sits well beyond the view's size (in inches of 72 px), so the near edge
			// never swells past it during the turn.
			mCamera.setLocation(0, 0, -Math.max(8, 3 * Math.max(width, height) / 72f));
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			float degrees = mFromDegrees + (mToDegrees - mFromDegrees) * interpolatedTime;
			Matrix matrix = t.getMatrix();
			mCamera.save();
			mCamera.rotateY(degrees);
			mCamera.getMatrix(matrix);
			mCamera.restore();
			matrix.preTranslate(-mCenterX, -mCenterY);
			matrix.postTranslate(mCenterX, mCenterY);
		}
	}
}
