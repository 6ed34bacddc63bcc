package com.obdarex.utils;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * An {@link ViewTreeObserver.OnGlobalLayoutListener} implementation that removes
 * itself after the first layout occurs.
 */
public class ViewOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Kept so the listener can detach itself from this view's observer.
     */
    private View mView;

    public ViewOnGlobalLayoutListener(View view) {
        mView = view;
    }

    public View getInflatedView() {
        return mView;
    }

    @Override
    public void onGlobalLayout() {
        // Detaches on the first layout callback, so the listener runs only once.
        mView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

}
