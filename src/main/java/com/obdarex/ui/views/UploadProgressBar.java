/*
 * Draws a horizontal progress bar: a dark gray rectangle over the whole view, then a light blue
 * rectangle from the left edge sized by a progress fraction from 0 to 1.
 */
package com.obdarex.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorlalia.R;

public class UploadProgressBar extends ImageView {
  private Paint mPaint;
  private float mProgress;

  /**
   * CONSTRUCTOR
   */
  public UploadProgressBar(Context context) {
    super(context);
    init(context);
  }

  public UploadProgressBar(Context context, AttributeSet attributes) {
    super(context, attributes);
    init(context);
  }

  /**
   * Out-of-range input is clamped, so 1.7 becomes 1 and −0.2 becomes 0. postInvalidate lets this
   * be called from a background thread.
   */
  public void setProgress(float progress) {
    if (progress > 1)
      progress = 1;
    else if (progress < 0)
      progress = 0;
    mProgress = progress;
    postInvalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    mPaint.setColor(getResources().getColor(R.color.dark_gray));
    // The full-size gray rectangle covers whatever image super.onDraw drew.
    canvas.drawRect(0, 0, getWidth(), getHeight(), mPaint);
    mPaint.setColor(getResources().getColor(R.color.light_blue_1));
    // Fill width is the view width times progress, e.g. 200px at 0.25 gives 50px.
    canvas.drawRect(0, 0, getWidth() * mProgress, getHeight(), mPaint);
  }

  private void init(Context context) {
    mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mPaint.setColor(Color.WHITE);
  }
}
