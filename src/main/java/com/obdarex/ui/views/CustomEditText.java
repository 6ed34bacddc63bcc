/*
 * An AutoCompleteTextView that watches Back in onKeyPreIme and calls an optional listener when
 * that key is left to close the soft keyboard. The listener is the only state, set through
 * setOnKeyboardHiddenListener.
 */
package com.obdarex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.AutoCompleteTextView;

/**
 * An edit field (with autocomplete once an adapter is set) that tells its listener when the user
 * closes the soft keyboard with Back while the field has focus.
 */
public class CustomEditText extends AutoCompleteTextView {

  public interface OnKeyboardHiddenListener {
    void onKeyboardHidden();
  }

  /**
   * Null until set. With no listener, Back still behaves as it normally does.
   */
  private OnKeyboardHiddenListener mOnKeyboardHiddenListener;

  public CustomEditText(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void setOnKeyboardHiddenListener(OnKeyboardHiddenListener listener) {
    mOnKeyboardHiddenListener = listener;
  }

  /**
   * Back reaches the focused view before the keyboard, so it is seen here. The key is never
   * consumed, so the keyboard still closes. When super consumes it, Back only closed the
   * suggestion drop-down and the keyboard stays, so the listener is not told.
   */
  @Override
  public boolean onKeyPreIme(int keyCode, KeyEvent event) {
    boolean handled = super.onKeyPreIme(keyCode, event);
    // Only ACTION_UP is reported, so one Back press calls the listener once rather than on both
    // down and up.
    if (!handled && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
        && mOnKeyboardHiddenListener != null) {
      mOnKeyboardHiddenListener.onKeyboardHidden();
    }
    return handled;
  }
}
