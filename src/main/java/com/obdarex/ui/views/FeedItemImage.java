/*
 * Renders one feed item into a fixed set of inflated child views and reports taps on the card and
 * on league rows to a FeedAdapter listener. setItem resets every child on each call, since the
 * view is reused across items, and decides whether the text overlay shows at all. share first asks
 * the server for an existing share URL for the item, and uploads a bitmap of the card only when
 * there is none. Both calls report back through casts to MainActivity, which must host this view.
 * Background colours come from the global "categories" list.
 */
package com.obdarex.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.Badge;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.data.FeedLeagueItem;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.methods.obdarex.SetImageShare;
import com.obdarex.api.methods.user.IsImageShareExists;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.fragments.feed.FeedAdapter;
import com.obdarex.utils.Dialogs;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The content area of one feed card: the item's picture with its texts, icon and league rows
 * centred over it, on the category colour. The row around it (names, time, footer) is drawn by
 * FeedAdapter. A tap reports the item to the listener.
 */
public class FeedItemImage extends FrameLayout {

	/**
	 * May be null; card and league taps then do nothing.
	 */
	private FeedAdapter.OnFeedItemClickedListener mListener;
	/**
	 * Null until setItem is called.
	 */
	private FeedItem mItem;
	private ImageView mPicture;
	private View mContent;
	private ImageView mIcon;
	private TextView mCategory;
	private TextView mTitle;
	private TextView mValue;
	private TextView mSubtitle;
	private TextView mDesc;
	private LinearLayout mLeague;
	private TextView mAnswers;
	private TextView mTeaser;
	private TextView mAction;

	public FeedItemImage(Context context) {
		super(context);
		init();
	}

	public FeedItemImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_feed_item_image, this, true);
		mPicture = (ImageView) findViewById(R.id.feed_image_picture);
		mContent = findViewById(R.id.feed_image_content);
		mIcon = (ImageView) findViewById(R.id.feed_image_icon);
		mCategory = (TextView) findViewById(R.id.feed_image_category);
		mTitle = (TextView) findViewById(R.id.feed_image_title);
		mValue = (TextView) findViewById(R.id.feed_image_value);
		mSubtitle = (TextView) findViewById(R.id.feed_image_subtitle);
		mDesc = (TextView) findViewById(R.id.feed_image_desc);
		mLeague = (LinearLayout) findViewById(R.id.feed_image_league);
		mAnswers = (TextView) findViewById(R.id.feed_image_answers);
		mTeaser = (TextView) findViewById(R.id.feed_image_teaser);
		mAction = (TextView) findViewById(R.id.feed_image_action);
		setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				// Ignores taps that arrive before setItem or while no listener is set.
				if (mListener != null && mItem != null) {
					mListener.onFeedItemClicked(mItem, FeedItemImage.this);
				}
			}
		});
	}

	public void setListener(FeedAdapter.OnFeedItemClickedListener listener) {
		mListener = listener;
	}

	public FeedItem getItem() {
		return mItem;
	}

	/**
	 * Stores the item and redraws every child, since the row may be recycled from another item.
	 */
	public void setItem(FeedItem item) {
		mItem = item;
		Context ctx = getContext();
		int type = item.getType();

		setBackgroundColor(getCategoryColor(item));
		// FeedAdapter gives the whole row the regular font after inflating it, so the other
		// fonts are set here.
		mTitle.setTypeface(FontUtils.getFont(ctx, Font.BOLD));
		mValue.setTypeface(FontUtils.getFont(ctx, Font.COND_BOLD));
		mAction.setTypeface(FontUtils.getFont(ctx, Font.SEMI_BOLD));

		loadImage(mPicture, item.getImageURL());
		// Read right away: loadImage sets visibility from the URL alone, before any picture
		// arrives.
		boolean hasPicture = mPicture.getVisibility() == View.VISIBLE;

		if (FeedItem.TYPE_BADGE == type) {
			// Cancels any icon load left over from a reused row and hides the icon until a known
			// badge sets it.
			loadImage(mIcon, null);
			int badge = getBadgeResource(item.getBadgeType());
			if (badge != 0) {
				mIcon.setImageResource(badge);
				mIcon.setVisibility(View.VISIBLE);
			}
		} else {
			String icon = item.getImageIconURL();
			// With no icon URL the category image is used; with neither, the icon is hidden.
			loadImage(mIcon, StringUtils.isEmpty(icon) ? item.getCategoryImage() : icon);
		}

		boolean hasContent = mIcon.getVisibility() == View.VISIBLE;
		// |= rather than || so every showText call still runs and resets its view, even after an
		// earlier one has shown text.
		hasContent |= showText(mCategory, item.getCategoryName());
		hasContent |= showText(mTitle, item.getImageTitle());
		// Only intuition items show a value; for example, intuition 72 becomes "72%". Null hides
		// the value for every other type.
		hasContent |= showText(mValue, FeedItem.TYPE_INTUTION == type ? item.getIntuition() + "%" : null);
		hasContent |= showText(mSubtitle, item.getImageSubtitle());
		hasContent |= showText(mDesc, item.getImageDesc());
		// A count of 0 hides the answers line.
		hasContent |= showText(mAnswers, item.getTotalAnswers() > 0
				? ctx.getString(R.string.x_answers, item.getTotalAnswers()) : null);
		hasContent |= showText(mTeaser, item.getImageTeaser());
		hasContent |= showText(mAction, item.getActionText());
		hasContent |= showLeague(item.getLeagueItems());

		// The action looks enabled only when a tap does something: FeedFragment ignores taps on
		// expired items, and on played or own items of every type but add-question.
		boolean active = !item.isExpired()
				&& (FeedItem.TYPE_ADD_QUESTION == type || !(item.isPlayed() || item.isOwner()));
		ViewHelper.setAlpha(mAction, active ? 1f : .5f);

		// Over a picture the texts get a dark band so they stay readable.
		mContent.setBackgroundColor(hasPicture ? 0x80000000 : Color.TRANSPARENT);
		// With nothing to show, the whole overlay is hidden and only the picture and background
		// colour remain.
		mContent.setVisibility(hasContent ? View.VISIBLE : View.GONE);
	}

	/**
	 * Shares this card: reuses the item's share URL when the server has one, else uploads this
	 * view's picture to get one, then opens MainActivity's share dialog with it.
	 */
	public void share(final Activity activity) {
		// setItem must have been called first, and the activity must be a MainActivity, because
		// progress and sharing are cast calls on it.
		final String itemId = mItem.getItemId();
		// Drawn now, because the row may show another item by the time the server answers.
		final Bitmap bm = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bm));

		((MainActivity) activity).showProgress(true);
		IsImageShareExists method = new IsImageShareExists(activity, itemId);
		method.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				String url = ((IsImageShareExists) method).getShareURL();
				// An error or an empty URL falls through to an upload. The progress indicator
				// stays shown until that upload answers.
				if (method.hasError() || StringUtils.isEmpty(url)) {
					uploadShareImage(activity, itemId, bm);
				} else {
					((MainActivity) activity).showProgress(false);
					((MainActivity) activity).shareChallenge(url);
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		method.call();
	}

	/**
	 * Static, so its callbacks hold the activity, item id and bitmap but not this view, which may
	 * be showing another item by then.
	 */
	private static void uploadShareImage(final Activity activity, final String itemId, final Bitmap bm) {
		SetImageShare method = new SetImageShare(activity, itemId, bm);
		method.setListener(new APIMethod.APIMethodListener() {
			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				((MainActivity) activity).showProgress(false);
				String url = ((SetImageShare) method).getShareURL();
				if (method.hasError() || StringUtils.isEmpty(url)) {
					// A retry reruns this same upload with the bitmap captured when share started,
					// showing progress again first.
					Dialogs.showDefaultErrorMessage(activity, new Runnable() {
						@Override
						public void run() {
							((MainActivity) activity).showProgress(true);
							uploadShareImage(activity, itemId, bm);
						}
					});
				} else {
					((MainActivity) activity).shareChallenge(url);
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		method.call();
	}

	/**
	 * One row per league member, "1. Dana  12 hits"; a tap opens that member's profile.
	 */
	private boolean showLeague(FeedLeagueItem[] league) {
		// Rows from the previous item are removed first, since this view is reused.
		mLeague.removeAllViews();
		if (league == null || league.length == 0) {
			mLeague.setVisibility(View.GONE);
			return false;
		}
		mLeague.setVisibility(View.VISIBLE);
		for (int i = 0; i < league.length; i++) {
			FeedLeagueItem member = league[i];
			TextView row = new TextView(getContext());
			row.setTypeface(FontUtils.getFont(getContext(), Font.REGULAR));
			row.setTextColor(Color.WHITE);
			int pad = ViewUtils.dipToPixels(getContext(), 2);
			row.setPadding(0, pad, 0, pad);
			// Ranks start at 1: the third member is shown as "3. ", then their first name, two
			// spaces, their hits and the hits label.
			row.setText((i + 1) + ". " + member.getFirstName() + "  " + member.getHits() + " "
					+ getContext().getString(R.string.hits));
			// The member id rides on the row's tag, so the click handler reads it from whichever
			// row was tapped.
			row.setTag(member.getObdarexId());
			row.setOnClickListener(new SafeOnClickListener() {
				@Override
				public void handleOnClick(View v) {
					if (mListener != null) {
						mListener.onContextTextClicked((String) v.getTag());
					}
				}
			});
			mLeague.addView(row);
		}
		return true;
	}

	private static boolean showText(TextView view, String text) {
		boolean show = !StringUtils.isEmpty(text);
		// Text is cleared even when the view is hidden, so no old text lingers in a GONE view.
		view.setText(show ? text : "");
		view.setVisibility(show ? View.VISIBLE : View.GONE);
		return show;
	}

	/**
	 * Shows the view only for a non-empty URL. Any earlier load into the view is cancelled so a
	 * recycled row never shows the previous item's picture.
	 */
	private void loadImage(ImageView view, String url) {
		ImageLoader.with(getContext().getApplicationContext()).cancelRequest(view);
		view.setImageDrawable(null);
		if (StringUtils.isEmpty(url)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			ImageLoader.with(getContext().getApplicationContext()).load(url).into(view);
		}
	}

	/**
	 * The colour scheme indexes the global "categories" list, as in QuestionsFragment. Items
	 * without a category, or whose colour cannot be read, get dark blue.
	 */
	private int getCategoryColor(FeedItem item) {
		ArrayList<GlobalString> categories = Globals.getInstance().getList("categories");
		int scheme = item.getColorScheme();
		// The bounds check guards get. For example, scheme 3 with only three categories falls back
		// to dark blue.
		if (!StringUtils.isEmpty(item.getCategoryName()) && categories != null
				&& scheme >= 0 && scheme < categories.size()) {
			try {
				// A missing bg_color gives optString's empty default, which parseColor rejects, so
				// that case also ends in dark blue.
				return Color.parseColor(new JSONObject(categories.get(scheme).mValue).optString("bg_color"));
			} catch (Exception e) {
				Logger.l(e);
			}
		}
		return getResources().getColor(R.color.dark_blue);
	}

	private static int getBadgeResource(int badgeType) {
		switch (badgeType) {
			case Badge.BADGE_BEGINNER:
				return R.drawable.obdarex_user_beginner;
			case Badge.BADGE_NOVICE:
				return R.drawable.obdarex_user_novice;
			case Badge.BADGE_ENLIGHTENDED:
				return R.drawable.obdarex_user_enlightened;
			case Badge.BADGE_GURU:
				return R.drawable.obdarex_user_guru;
			default:
				// 0 tells setItem to leave the badge icon hidden.
				return 0;
		}
	}
}
