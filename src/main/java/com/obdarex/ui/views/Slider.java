/*
 * Horizontal distance slider that draws a rounded bar, min and max labels with a "km" suffix, and
 * a thumb bitmap with the current whole-number value above it. A touch at any x is mapped onto the
 * range and passed to setValue, which notifies the listener and redraws. The range defaults to 0.1
 * to 150, and init loads the thumb bitmap that onDraw depends on.
 */
package com.obdarex.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obdarex.utils.FontUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

public class Slider extends FrameLayout {
  private Paint mPaint;
  private RectF mBarRect;
  private OnSliderChangeListener mListener;
  private float mMinValue;
  private float mMaxValue;
  /**
   * Not clamped by setValue. It starts at 0, below the default minimum of 0.1.
   */
  private float mValue;
  private Bitmap mThumb;

  public interface OnSliderChangeListener {
    void onSliderChange(Slider slider, float value);
  }

  /**
   * CONSTRUCTOR
   */
  public Slider(Context context) {
    super(context);
    init();
  }

  public Slider(Context context, AttributeSet attributes) {
    super(context, attributes);
    init();
  }

  public void setOnSliderChangeListener(OnSliderChangeListener listener) {
    mListener = listener;
  }

  public void setMinValue(float value) {
    mMinValue = value;
    invalidate();
  }

  public void setMaxValue(float value) {
    mMaxValue = value;
    invalidate();
  }

  /**
   * Called for touches and programmatic changes alike, so the listener fires in both cases, even
   * if the value is unchanged.
   */
  public void setValue(float value) {
    mValue = value;
    if (mListener != null)
      mListener.onSliderChange(this, mValue);
    invalidate();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    float centerY = getHeight() * 0.55f;
    float barHeight = ViewUtils.dipToPixels(getContext(), 5);

    // The bar is inset on each side by 15% of the thumb width, so the thumb does not run off the
    // view at either end.
    mBarRect.left = mThumb.getWidth() * 0.15f;
    mBarRect.right = getWidth() - mBarRect.left;
    mBarRect.top = centerY - barHeight / 2;
    mBarRect.bottom = mBarRect.top + barHeight;

    float r = ViewUtils.dipToPixels(getContext(), 5);
    mPaint.setColor(getResources().getColor(R.color.slider));
    canvas.drawRoundRect(mBarRect, r, r, mPaint);

    mPaint.setColor(getResources().getColor(R.color.text_gray_dark));
    mPaint.setTextAlign(Paint.Align.LEFT);
    // The labels sit three bar heights below the bar and print the raw float, so the default
    // minimum shows as "0.1km".
    canvas.drawText(mMinValue + "km", mBarRect.left, mBarRect.bottom + barHeight * 3, mPaint);
    mPaint.setTextAlign(Paint.Align.RIGHT);
    canvas.drawText(mMaxValue + "km", mBarRect.right, mBarRect.bottom + barHeight * 3, mPaint);

    // Fraction of the range, e.g. min 0.1, max 150 and value 75.05 give 0.5. Equal min and max
    // divide by zero.
    float precent = (mValue - mMinValue) / (mMaxValue - mMinValue);
    float thumbX;
    // The thumb starts 30% of its width left of the bar, and its travel is the bar width minus 40%
    // of the thumb. For a 100px thumb in a 600px view the bar spans 15 to 585, so at 0.5 thumbX =
    // 15 − 30 + 530 × 0.5 = 250, which centres the thumb at 300.
    thumbX = mBarRect.left - mThumb.getWidth() * 0.3f + (mBarRect.right - mBarRect.left  - mThumb.getWidth() * 0.4f) * precent;
    canvas.drawBitmap(mThumb, thumbX, centerY - mThumb.getHeight() / 2, mPaint);

    // Truncated, not rounded: 0.1 shows as "0km" and 149.9 shows as "149km".
    String text = String.valueOf((int) mValue);
    mPaint.setTextAlign(Paint.Align.CENTER);
    mPaint.setColor(getResources().getColor(R.color.text_blue));
    canvas.drawText(text + "km", mThumb.getWidth() / 2 + thumbX, centerY - mThumb.getHeight() / 2 - mPaint.getTextSize() * 0.4f, mPaint);
  }

  private void init() {
    // FrameLayout skips onDraw by default, so drawing has to be switched on here.
    setWillNotDraw(false);
    mMinValue = 0.1f;
    mMaxValue = 150;
    mThumb = ((BitmapDrawable) getResources().getDrawable(R.drawable.prox_thumb)).getBitmap();
    mBarRect = new RectF();
    mPaint = new Paint();
    mPaint.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.REGULAR));
    mPaint.setTextSize(ViewUtils.spToPixels(getContext(), 14));
    setOnTouchListener(new OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Every touch action, including down, move and up, sets a value. p is raw x over the bar
        // width, e.g. 285 / 570 = 0.5, giving 0.1 + 0.5 × 149.9 = 75.05. Touches outside 0..1 are
        // consumed without a change.
        float p = event.getX() / mBarRect.width();
        if (p < 0 || p > 1)
          return true;
        float range = mMaxValue - mMinValue;
        float value = mMinValue + p * range;
        setValue(value);
        return true;
      }
    });
  }
}
