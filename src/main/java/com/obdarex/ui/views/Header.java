/*
 * Header bar whose child views are looked up by ID in onFinishInflate. Each setter shows, hides,
 * fills or wires one of them, so none may be called before inflation finishes. clear returns every
 * part to its empty or hidden state. A tap on the bell reports EVENT_SHOW_NOTIFICATIONS to the
 * listener given to setOnHeaderEventListener.
 */
package com.obdarex.ui.views;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarex.ImageLoader;
import com.obdarex.Pref;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

public class Header extends RelativeLayout {

  /**
   * Callback for header actions; the int constants are the event codes passed to onHeaderEvent.
   */
  public interface OnHeaderEventListener {
    int EVENT_SHOW_INVITE_COUNT = 0;
    int EVENT_INVITE = 1;
    int EVENT_SHOW_NOTIFICATIONS = 2;

    void onHeaderEvent(int event);
  }

  private TextView mTitle;
  private ImageView mBackButton;
  private ImageView mNotificationContainer;
  private ImageView mActionBtn;
  private ImageView mActionBtn2;
  private TextView mActionTextBtn;
  private ProfileImageView mContactImage;

  private OnHeaderEventListener mOnHeaderEventListener;
  /**
   * clear removes every callback and message still pending on this handler.
   */
  private Handler mHandler = new Handler();

  public Header(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Resets to defaults: dark blue background and empty title, with the contact image, all buttons
   * and the bell hidden.
   */
  public void clear() {
    setBackgroundColor(getResources().getColor(R.color.dark_blue_1));
    setTitle("", false);
    setContactImage(null, null);
    showBackButton(false, null);
    showActionButton(false, 0, null);
    showActionButton2(false, 0, null);
    showActionTextButton(false, 0, null);
    showNotificationCount(false);
    mHandler.removeCallbacksAndMessages(null);
  }

  public void setOnHeaderEventListener(OnHeaderEventListener listener) {
    mOnHeaderEventListener = listener;
  }

  public void setContactImage(String imageURL, OnClickListener clickListener) {
    // A null URL hides the image and drops its bitmap. Otherwise the image is made visible and
    // loaded, with placeholder_pic used on error.
    if (imageURL != null) {
      mContactImage.setVisibility(VISIBLE);
      ImageLoader.with(getContext()).load(imageURL).error(R.drawable.placeholder_pic).into(mContactImage);
      mContactImage.setOnClickListener(clickListener);
    } else {
      mContactImage.setImageBitmap(null);
      mContactImage.setVisibility(GONE);
    }
  }

  public void setTitle(int title, boolean autoShrink) {
    setTitle(mTitle.getResources().getString(title), autoShrink);
  }

  /**
   * Titles over 16 characters are cut to 14 characters plus "...", so a 20-character title becomes
   * 17 characters and a 16-character one stays whole.
   */
  public void setTitle(String title, boolean autoShrink) {
    if (title.length() > 16) {
      title = title.substring(0, 14) + "...";
    }

    mTitle.setText(title);
  }

  public void showBackButton(boolean show, OnClickListener listener) {
    mBackButton.setVisibility(show ? VISIBLE : GONE);
    mBackButton.setOnClickListener(listener);
  }

  /**
   * Picks the bell icon from the given count, whereas showNotificationCount reads the stored
   * unread count.
   */
  public void updateNotificationCount(int count) {
    mNotificationContainer.setImageResource(count > 0 ? R.drawable.bell_on :R.drawable.bell_off);
  }

  public void showNotificationCount(boolean show) {
    // The icon reflects the unread_notifications preference at the time of the call.
    int unreadCount = Pref.getPrefInt("unread_notifications");
    mNotificationContainer.setImageResource(unreadCount > 0 ? R.drawable.bell_on :R.drawable.bell_off);
    mNotificationContainer.setVisibility(show ? VISIBLE : GONE);
  }

  /**
   * A resId of 0 clears the image, which is how clear resets it.
   */
  public void showActionButton(boolean show, int resId, OnClickListener listener) {
    mActionBtn.setOnClickListener(listener);
    mActionBtn.setImageResource(resId);
    mActionBtn.setVisibility(show ? VISIBLE : GONE);
  }

  public void showActionButton2(boolean show, int resId, OnClickListener listener) {
    mActionBtn2.setOnClickListener(listener);
    mActionBtn2.setImageResource(resId);
    mActionBtn2.setVisibility(show ? VISIBLE : GONE);
  }

  public void showActionTextButton(boolean show, int resId, OnClickListener listener) {
    mActionTextBtn.setOnClickListener(listener);
    // A resId of 0 keeps the previous text and changes only the listener and visibility.
    if (resId != 0) mActionTextBtn.setText(resId);
    mActionTextBtn.setVisibility(show ? VISIBLE : GONE);
  }

  @Override
  protected void onFinishInflate() {
    mTitle = (TextView) findViewById(R.id.header_title);
    mTitle.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.REGULAR));
    mBackButton = (ImageView) findViewById(R.id.header_back);
    mNotificationContainer = (ImageView) findViewById(R.id.notificaiton_count_container);
    // The bell tap is reported only when a listener is set.
    mNotificationContainer.setOnClickListener(new SafeOnClickListener() {
      @Override
      public void handleOnClick(View v) {
        if (mOnHeaderEventListener != null) mOnHeaderEventListener.onHeaderEvent(OnHeaderEventListener.EVENT_SHOW_NOTIFICATIONS);
      }
    });

    mActionBtn = (ImageView) findViewById(R.id.action_btn);
    mActionBtn2 = (ImageView) findViewById(R.id.action_btn_2);
    mActionTextBtn = (TextView) findViewById(R.id.action_text_btn);
    mActionTextBtn.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.REGULAR));
    mContactImage = (ProfileImageView) findViewById(R.id.contact_image);
  }

}
