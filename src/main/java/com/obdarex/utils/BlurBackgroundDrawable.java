/*
 * Draws a window of a larger bitmap into the drawable's bounds at 1:1 scale, optionally tinted
 * with an overlay colour.
 */
package com.obdarex.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

public class BlurBackgroundDrawable extends BitmapDrawable {

  private Rect mRect;
  private int  mOverlayColor;

  /**
   * x and y fix the window's top-left corner in the bitmap. Its size is set at each draw.
   */
  public BlurBackgroundDrawable(Bitmap bm, int x, int y) {
    super(bm);
    mRect = new Rect();
    mRect.left = x;
    mRect.top = y;
  }

  public void setOverlayColor(int color) {
    mOverlayColor = color;
  }

  @Override
  public void draw(Canvas canvas) {
    Rect r = getBounds();

    // With x=10, y=20 and bounds of 300×200, the source rectangle is (10, 20)–(310, 220).
    mRect.right = mRect.left + r.width();
    mRect.bottom = mRect.top + r.height();
    canvas.drawBitmap(getBitmap(), mRect, getBounds(), getPaint());
    // 0 means no overlay. When set, the colour fills the whole canvas clip, not just the bounds.
    if (mOverlayColor != 0)
      canvas.drawColor(mOverlayColor);
  }
}
