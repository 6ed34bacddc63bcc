package com.obdarex.utils;

import android.view.View;

import com.nineoldandroids.animation.Animator;

/**
 * An {@link Animator.AnimatorListener} that keeps a view and hands it to onAnimationFinished when
 * the animation ends.
 */
public abstract class OnAnimationFinishedListener implements Animator.AnimatorListener {

	private View mView;

	public OnAnimationFinishedListener(View view) {
		mView = view;
	}

	public abstract void onAnimationFinished(View view);

	@Override
	public void onAnimationStart(Animator animation) {
	}

	@Override
	public void onAnimationEnd(Animator animation) {
		onAnimationFinished(mView);
	}

	@Override
	public void onAnimationCancel(Animator animation) {
	}

	@Override
	public void onAnimationRepeat(Animator animation) {
	}
}
