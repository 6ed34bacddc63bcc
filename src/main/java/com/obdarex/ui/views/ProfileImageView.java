/*
 * Draws the current image cropped to a circle, with an optional white ring behind it, or draws a
 * gray disc with white "..." text instead of the image. Every image setter raises mUpdateMask. On
 * the next masked draw, onDraw calls redrawMask, which takes the drawable's bitmap, scales it to
 * the view and wraps it in a BitmapShader paint used to fill the circle. Drawables other than
 * BitmapDrawable are read through a Picasso drawable's private "image" field, looked up by
 * reflection in init. Both constructors must run init before the first draw, because onDraw uses
 * mStrokePaint unconditionally.
 */
package com.obdarex.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obdarex.Logger;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.lang.reflect.Field;

public class ProfileImageView extends ImageView {
  public static final String PROFILE_IMAGE = "profile.jpg";

  private BitmapShader mShader;
  private Paint mStrokePaint;
  private Paint mDrawPaint;
  private Bitmap mScaledBitmap;
  /**
   * Null when the Picasso class or field cannot be found. redrawMask then throws on get(), catches
   * it, and finds no bitmap.
   */
  private Field mPicassoImageField;
  private int mStrokeSize;
  private boolean mStroke;
  private boolean mDrawMoreButton;
  /**
   * Raised by every image setter and by forceUpdateMask, and cleared by onDraw just before it
   * rebuilds the shader. The raise makes each new drawable produce a fresh shader on the next
   * masked draw.
   */
  private boolean mUpdateMask;

  /**
   * CONSTRUCTOR
   */
  public ProfileImageView(Context context) {
    super(context);
    init(context);
  }

  public ProfileImageView(Context context, AttributeSet attr) {
    super(context, attr);
    init(context);
  }

  public void setStroke(boolean doStroke) {
    mStroke = doStroke;
  }

  /**
   * A one-way switch: nothing clears it. From then on onDraw paints only the "..." disc and never
   * the image.
   */
  public void drawMoreButton() {
    mDrawMoreButton = true;
  }

  public void forceUpdateMask() {
    mUpdateMask = true;
    invalidate();
  }

  @Override
  public void setImageBitmap(Bitmap bm) {
    mUpdateMask = true;
    super.setImageBitmap(bm);
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    mUpdateMask = true;
    super.setImageDrawable(drawable);
  }

  @Override
  public void setImageResource(int resId) {
    mUpdateMask = true;
    super.setImageResource(resId);
  }

  @Override
  @SuppressLint("DrawAllocation")
  protected void onDraw(Canvas canvas) {
    if (mDrawMoreButton) {
      // The disc diameter is the view's width, so a view shorter than it is wide clips the disc at
      // the top and bottom.
      int size = getWidth();
      mStrokePaint.setColor(getContext().getResources().getColor(R.color.light_gray_3));
      canvas.drawCircle(getWidth() / 2, getHeight() / 2, size / 2, mStrokePaint);
      mStrokePaint.setColor(Color.WHITE);
      mStrokePaint.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.SEMI_BOLD));
      mStrokePaint.setTextSize(ViewUtils.spToPixels(getContext(), 20));
      float textWidth = mStrokePaint.measureText("...");
      // The "+ 2" nudges the text baseline two pixels below the vertical centre.
      canvas.drawText("...", getWidth() / 2 - textWidth / 2f, getHeight() / 2 + 2, mStrokePaint);
    }

    // bitmap shader does not update when the Drawable changes
    else if (!mUpdateMask && mDrawPaint == null && (getDrawable() instanceof BitmapDrawable || getDrawable() instanceof StateListDrawable)) {
      // The first draw of a bitmap or state-list drawable, before any shader exists, is done as a
      // plain ImageView draw. It also sets the flag, so the following draw builds the circular
      // mask.
      super.onDraw(canvas);
      mUpdateMask = true;
    }
    else {
      if (mUpdateMask) {
        // The flag is cleared before redrawMask, so a failed bitmap lookup is not retried on every
        // frame; only a new image or forceUpdateMask retries it.
        mUpdateMask = false;
        redrawMask();
      }

      int size = getWidth();
      // With a stroke, the image circle shrinks by two stroke widths. For example, a width of 100
      // and a 4px stroke give size 92: the image radius is 46 and the ring's radius is 50, drawn
      // first so the image covers its middle.
      if (mStroke)
        size -= mStrokeSize * 2;

      if (mStroke) {
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, size / 2 + mStrokeSize, mStrokePaint);
      }

      // Null until redrawMask has found a bitmap. Until then only the ring, if enabled, is drawn.
      if (mDrawPaint != null) {
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, size / 2, mDrawPaint);
      }
    }
  }

  private void init(Context context) {
    mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    mStrokePaint.setColor(Color.WHITE);

    // need reflection to get the Bitmap from PicassoDrawable
    try {
      mPicassoImageField = Class.forName("com.squareup.picasso.PicassoDrawable").getDeclaredField("image");
      mPicassoImageField.setAccessible(true);
    }
    catch (Exception e) {
      Logger.l(e);
    }

    // A 2dp stroke, converted to pixels once for this context.
    mStrokeSize = ViewUtils.dipToPixels(context, 2);
  }

  /**
   * Builds mDrawPaint from the drawable's bitmap. When no bitmap can be found, the previous shader
   * and paint stay as they are.
   */
  private void redrawMask() {
    Bitmap orignal = null;
    Drawable drawable = getDrawable();
    Bitmap bm;

    if (drawable != null) {
      if (drawable instanceof BitmapDrawable) {
        orignal = ((BitmapDrawable) drawable).getBitmap();
      }
      else {
        // assume this is from Picasso
        try {
          // Any drawable that is not a BitmapDrawable ends up here, including a StateListDrawable.
          // A failed field lookup or cast is swallowed, leaving orignal null.
          BitmapDrawable bd = (BitmapDrawable) mPicassoImageField.get(drawable);
          orignal = bd.getBitmap();
        }
        catch (Exception ignore) {
        }
      }
    }

    if (orignal != null) {
      Logger.l("profile-image: " + orignal.getWidth() + "x" + orignal.getHeight());
      bm = orignal;
      // Only the width is compared. A bitmap whose width already matches is used as is, even if
      // its height differs.
      if (bm.getWidth() != getWidth()) {
        if (mScaledBitmap != null) {
          // Only the scaled copy that this view created is recycled. The drawable's own bitmap is
          // left alone.
          mScaledBitmap.recycle();
          mScaledBitmap = null;
        }
        // Stretches to the full view size, ignoring aspect ratio. A CLAMP shader anchored at the
        // canvas origin then lines the bitmap up with the circle centred in the view.
        mScaledBitmap = Bitmap.createScaledBitmap(orignal, getWidth(), getHeight(), true);
        bm = mScaledBitmap;
      }
      mShader = new BitmapShader(bm, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
      mDrawPaint = new Paint();
      mDrawPaint.setAntiAlias(true);
      mDrawPaint.setShader(mShader);
    }
  }
}
