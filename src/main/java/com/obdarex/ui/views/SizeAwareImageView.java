package com.obdarex.ui.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that, after each layout with an image set, reports the image's own size, the size
 * it is drawn at and the scale of the image matrix. With the default fitCenter a 2000x1000 image
 * in a 1000 px wide view is drawn at 1000x500 with scale 0.5.
 */
public class SizeAwareImageView extends ImageView {

  public interface OnImageSizeSetListener {
    void onImageSizeSet(int origWidth, int origHeight, int actualWidth, int actualHeight,
        float scaleX, float scaleY);
  }

  private OnImageSizeSetListener mOnImageSizeSetListener;

  public SizeAwareImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnImageSizeSetListener(OnImageSizeSetListener listener) {
    mOnImageSizeSetListener = listener;
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);
    Drawable drawable = getDrawable();
    if (drawable == null || mOnImageSizeSetListener == null) {
      return;
    }
    float[] values = new float[9];
    getImageMatrix().getValues(values);
    float scaleX = values[Matrix.MSCALE_X];
    float scaleY = values[Matrix.MSCALE_Y];
    int origWidth = drawable.getIntrinsicWidth();
    int origHeight = drawable.getIntrinsicHeight();
    // Reported after the whole layout pass, so views laid out after this one have their size too.
    post(new Runnable() {
      @Override
      public void run() {
        mOnImageSizeSetListener.onImageSizeSet(origWidth, origHeight, Math.round(origWidth * scaleX),
            Math.round(origHeight * scaleY), scaleX, scaleY);
      }
    });
  }
}
