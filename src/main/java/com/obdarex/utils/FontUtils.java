/*
 * Loads typefaces from asset files, one per Font value, and caches them in a static map on first
 * use. It applies a typeface to every TextView under a view group, at any depth. It also shrinks a
 * TextView's text until it fits 95% of the view's width, waiting for the first layout if the width
 * is still 0.
 */
package com.obdarex.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.obdarex.Logger;

public class FontUtils {
  public static enum Font {
    REGULAR, SEMI_BOLD, BOLD, COND_BOLD
  }

  /**
   * Asset file names keyed by enum ordinal, filled once by the static block below.
   */
  private static SparseArray<String> sFontFileMap = new SparseArray<String>();
  /**
   * Typeface cache keyed by ordinal, shared across the process and filled lazily by getFont.
   */
  private static SparseArray<Typeface> sFontMap = new SparseArray<Typeface>();

  static {
    sFontFileMap.put(Font.REGULAR.ordinal(), "opensans_regular.ttf");
    sFontFileMap.put(Font.SEMI_BOLD.ordinal(), "opensans_semibold.ttf");
    sFontFileMap.put(Font.BOLD.ordinal(), "opensans_bold.ttf");
    sFontFileMap.put(Font.COND_BOLD.ordinal(), "opensans_condbold.ttf");
  }

  public static void setFontForChilds(ViewGroup viewGroup, Font fontType) {
    setFontForChilds(viewGroup, getFont(viewGroup.getContext(), fontType));
  }

  public static void setFontForChilds(ViewGroup viewGroup, Typeface font) {
    int size = viewGroup.getChildCount();

    for (int i = 0; i < size; i++) {
      View child = viewGroup.getChildAt(i);

      // The ViewGroup check comes first, so containers are searched recursively. TextView
      // subclasses such as Button also receive the font and the subpixel flag.
      if (child instanceof ViewGroup)
        setFontForChilds((ViewGroup) child, font);
      else if (child instanceof TextView) {
        ((TextView) child).setTypeface(font);
        ((TextView) child).getPaint().setFlags(((TextView) child).getPaint().getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
      }
    }
  }

  public static Typeface getFont(Context ctx, Font fontType) {
    // Only the first request for each font reads the asset; later requests return the same
    // Typeface.
    if (sFontMap.get(fontType.ordinal()) == null)
      sFontMap.put(fontType.ordinal(), Typeface.createFromAsset(ctx.getAssets(), sFontFileMap.get(fontType.ordinal())));
    return sFontMap.get(fontType.ordinal());
  }

  public static void fitTextSize(final TextView view, final int initialSize) {
    // A width of 0 means the view has not been laid out yet. The listener removes itself so the
    // fitting runs only once, after the first layout.
    if (view.getWidth() == 0) {
      view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
          view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
          fitTextSizeRec(view, initialSize, view.getWidth());
        }
      });
    }
    else {
      fitTextSizeRec(view, initialSize, view.getWidth());
    }
  }

  private static void fitTextSizeRec(TextView view, int initialSize, int maxWidth) {
    int i;

    // The target is 95% of the width, e.g. 380px for a 400px view.
    i = (int) (maxWidth * 0.95f);

    float size = initialSize, scale = 0.95f;
    String text = view.getText().toString();

    view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    TextPaint tp = view.getPaint();
    Rect rect = new Rect();
    tp.getTextBounds(text, 0, text.length(), rect);
    // Each pass tries initialSize times a factor that starts at 0.95 and drops by 0.025, because
    // size itself never changes. For an initialSize of 20 the sizes tried are 19, 18.5, 18 and so
    // on, until the measured text width is at or below the target.
    while (rect.width() > i) {
      float newSize = scale * size;
      view.setTextSize(TypedValue.COMPLEX_UNIT_SP, newSize);
      tp.getTextBounds(text, 0, text.length(), rect);
      Logger.l("fit: " + text + " => " + newSize + ",  " + rect.width() + "x" + rect.height() + ",  " + i);
      scale -= 0.025f;
    }
  }
}
