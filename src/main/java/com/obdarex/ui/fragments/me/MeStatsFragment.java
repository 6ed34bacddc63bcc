/*
 * Builds a profile statistics screen from the Me object passed in the fragment arguments. It shows
 * up to eight feedback bars taken from each category's top feedbacks, a line of bubble feedback
 * totals, and an "earlier" toggle that inflates year groups of archive items into the content
 * container the first time it is opened. The host may inject an activity and a ScrollView through
 * setActivity and setScroller. Archive state lives in mArchivedGroups, in mExpandedGroup and in
 * each year title's tag, which holds the item views of that group. The full-stats link fetches
 * profile stats asynchronously and opens another activity with the result.
 */
package com.obdarex.ui.fragments.me;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ArchiveItem;
import com.obdarex.api.data.BubbleFeedback;
import com.obdarex.api.data.ObdarexCategoryStats;
import com.obdarex.api.data.ObdarexFeedbackStats;
import com.obdarex.api.data.Me;
import com.obdarex.api.methods.user.GetProfileStats;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.ProfileMoreStats;
import com.obdarex.ui.fragments.questions.QuestionsFragment;
import com.obdarex.ui.views.BarStatsView;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ScrollAnimation;
import com.obdarex.utils.ViewOnGlobalLayoutListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class MeStatsFragment extends Fragment {
	
	/**
	 * Bundle key that newInstance writes the Me parcelable under and onCreateView reads it back
	 * from.
	 */
	private static final String ARG_ME = "me";
	
	/**
	 * Archive rows are added straight into this container, and its growth in height decides how
	 * far to scroll.
	 */
	private ViewGroup mContent;
	private Me mMe;
	
	/**
	 * Set on the first expand so the year groups are inflated only once; later toggles only change
	 * visibility.
	 */
	private boolean mArchiveInflated;
	private View mView;
	
	private Activity mActivity;
	
	/**
	 * Year title views in archive order; each title's tag is the ArrayList of item views added
	 * after it. Stays null until the first expand.
	 */
	private ArrayList<View> mArchivedGroups;
	/**
	 * The single title whose items are visible while the archive is shown; it starts as the first
	 * group and changes when a title is tapped.
	 */
	private View mExpandedGroup;
	/**
	 * Supplied by the host; scrollBy and scrollToTop dereference it, so it must be set before the
	 * archive is toggled.
	 */
	private ScrollView mScroller;
	
	private int mContentInitialSize;
	
	/**
	 * The Me goes into the arguments Bundle, so onCreateView can read it back whenever the view is
	 * rebuilt.
	 */
	public static MeStatsFragment newInstance(Me me) {
        MeStatsFragment f = new MeStatsFragment();

        Bundle b = new Bundle();
        b.putParcelable(ARG_ME, me);
        f.setArguments(b);

        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		View v = inflater.inflate(R.layout.frag_me_stats, container, false);
		
		// Read on every view creation; refresh may replace it later.
		mMe = getArguments().getParcelable(ARG_ME);
		
		mContent = (ViewGroup) v.findViewById(R.id.content);
		
		//-- you're bruwzed as -----
		((TextView) v.findViewById(R.id.youre_bruwzed_as)).setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.BOLD));
		
		//-- bar --
		boolean hasBars = initBars(v);
		
		//-- you're bubbled as --
		((TextView) v.findViewById(R.id.youre_bubbled_as)).setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.BOLD));

		int bubbleTextColor = getActivitySafe().getResources().getColor(R.color.text_blue);
		
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		// Joins "total bubble" pairs with "; ", e.g. totals 3 and 1 with bubbles A and B give "3
		// A; 1 B"; a null array leaves the text empty.
		BubbleFeedback[] bf = mMe.getBubbleFeedbacks();
		for (int i = 0; bf != null && i < bf.length; i++) {
			ssb.append((i > 0 ? "; " : "") + bf[i].getTotal() + " " + bf[i].getBubble());
		}
		
		TextView bubbledValue = (TextView) v.findViewById(R.id.bubbled_values);
		
		bubbledValue.setText(ssb);
		bubbledValue.setTextColor(bubbleTextColor);
		
		// An empty builder covers both a null and a zero-length bubble array.
		if (ssb.length() == 0) {
			// INVISIBLE rather than GONE keeps the row's space in the layout.
			bubbledValue.setVisibility(View.INVISIBLE);
		
			// With neither bars nor bubbles, the content is hidden and the no_feedbacks panel is
			// shown at half the screen height, e.g. a 1920 px tall screen gives 960 px.
			if (!hasBars) {
				TextView noFeedbackText = ((TextView) v.findViewById(R.id.no_obdarex_feedback));
				noFeedbackText.setVisibility(View.GONE);
				
				ViewGroup noFeedbacks = (ViewGroup) v.findViewById(R.id.no_feedbacks);
				FontUtils.setFontForChilds(noFeedbacks, FontUtils.Font.COND_BOLD);
				
				v.findViewById(R.id.no_feedbacks).setVisibility(View.VISIBLE);
				v.findViewById(R.id.content).setVisibility(View.GONE);
				
				// Replacing the params requires no_feedbacks to sit in a FrameLayout; the height
				// set here is overwritten on the next line.
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
				lp.height = (int) (ViewUtils.getScreenSize(v.getContext()).y*0.5f);
				noFeedbacks.setLayoutParams(lp);
			} else {
				// Bars exist but bubbles do not, so only the bubble-specific message is shown.
				TextView noBubbleText = ((TextView) v.findViewById(R.id.no_bubble_feedback));
				noBubbleText.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
				noBubbleText.setVisibility(View.VISIBLE);
			}
		}
		
		//-- earlier --
		ViewGroup earlier = (ViewGroup) v.findViewById(R.id.earlier);
		FontUtils.setFontForChilds(earlier, FontUtils.Font.SEMI_BOLD);
		
		// The tag holds the expanded state as a Boolean; the click handler casts it, so it must be
		// set before any click.
		earlier.setTag(false);
		earlier.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				ImageView arrow = (ImageView) v.findViewById(R.id.earlier_arrow);
				
				// Collapsing restores the arrow, animates back to the top and hides every group;
				// expanding inflates the archive the first time and re-shows it afterwards.
				if ((Boolean) v.getTag()) {
					arrow.setImageResource(R.drawable.erlier_arrow);
					v.setTag(false);
					scrollToTop();
					showArchivedGroups(false);
				} else {
					v.setTag(true);
					arrow.setImageResource(R.drawable.erlier_arrow_up);
					
					if (!mArchiveInflated) {
						mArchiveInflated = true;
						addArchivedYears();
					} else {
						showArchivedGroups(true);	
					}
					
				}
			}
		});
		
		ArrayList<Me.ArchiveItemGroup> items = mMe.getObdarexArchiveItems();
		// getObdarexArchiveItems must not return null; an empty list hides the toggle.
		if (items.isEmpty()) {
			earlier.setVisibility(View.GONE);
		}
		
		((App) getActivitySafe().getApplication()).trackScreen("MePersonalFeedbacks");
		
		// An analytics failure is swallowed so it cannot stop the view from being created.
		try {
			((App) getActivitySafe().getApplicationContext()).trackMixpanel("MeDetailedView", new JSONObject());
		} catch (Exception e) {
		}
		
		mView = v;
		
		return v;
	}
	
	public void setActivity(Activity activity) {
		mActivity = activity;
	}
	
	public void setScroller(ScrollView scroller) {
		mScroller = scroller;
	}
	
	/**
	 * Falls back to getActivity, which is null while detached; onPostCall checks for that case.
	 */
	public Activity getActivitySafe() {
		return mActivity != null? mActivity : getActivity();
	}
	
	/**
	 * Only re-evaluates the toggle's visibility; bars, bubbles and archive views already inflated
	 * keep the old data, and a non-empty list does not show a hidden toggle again. getView must be
	 * non-null, so call this only while the view exists.
	 */
	public void refresh(Me me) {
		mMe = me;
		
		ViewGroup earlier = (ViewGroup) getView().findViewById(R.id.earlier);
		
		ArrayList<Me.ArchiveItemGroup> items = mMe.getObdarexArchiveItems();
		if (items.isEmpty()) {
			earlier.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Does nothing before the first expand. Titles follow show, and an item is visible only when
	 * show is true and its title is mExpandedGroup. bottomView ends as the last item of the last
	 * group, whether that item is visible or not.
	 */
	private void showArchivedGroups(boolean show) {
		if (mArchivedGroups != null) {
			View bottomView = null;
			for (int i=0; i<mArchivedGroups.size(); i++) {
				View title = mArchivedGroups.get(i);
				title.setVisibility(show? View.VISIBLE : View.GONE);
				
				ArrayList<View> itemViews = (ArrayList<View>) title.getTag();
				for (View v : itemViews) {
					v.setVisibility(show && title == mExpandedGroup? View.VISIBLE : View.GONE);
					bottomView = v;
				}
			}
			
			if (show) {
				if (bottomView != null) scrollUpArchivedGroups(bottomView);
			}
		}
	}
	
	private void scrollUpArchivedGroups(View bottomView) {
	}
	
	/**
	 * Flattens the top feedbacks of all categories in order, keeping each one's category at the
	 * same index in a parallel list. It fills up to eight bars and hides the rest, e.g. categories
	 * with 3 and 6 top feedbacks give 9 stats, of which only the first 8 are shown. Returns
	 * whether any bar was shown.
	 */
	private boolean initBars(View view) {
		BarStatsView[] bars = {
				((BarStatsView) view.findViewById(R.id.bar_1)),
				((BarStatsView) view.findViewById(R.id.bar_2)),
				((BarStatsView) view.findViewById(R.id.bar_3)),
				((BarStatsView) view.findViewById(R.id.bar_4)),
				((BarStatsView) view.findViewById(R.id.bar_5)),
				((BarStatsView) view.findViewById(R.id.bar_6)),
				((BarStatsView) view.findViewById(R.id.bar_7)),
				((BarStatsView) view.findViewById(R.id.bar_8)),	
		};
		
		ArrayList<ObdarexFeedbackStats> topStats = new ArrayList<ObdarexFeedbackStats>();
		ArrayList<ObdarexCategoryStats> topCategories = new ArrayList<ObdarexCategoryStats>();
		
		ArrayList<ObdarexCategoryStats> categories = mMe.getCategories();
		for (int i=0; i<categories.size(); i++) {
			ObdarexCategoryStats category = categories.get(i);
			ArrayList<ObdarexFeedbackStats> stats = category.getTopFeedbacks();
			for (int j=0; j<stats.size(); j++) {
				topStats.add(stats.get(j));
				topCategories.add(category);
			}
		}
		
		// Keeps the first stat with the strictly greatest value, so ties go to the earlier index;
		// if no value is above 0, maxIndex stays 0. A stat whose value throws is logged and
		// skipped.
		int maxIndex = 0;
		int maxValue = 0;
		for (int i=0; i<bars.length; i++) {
			if (i < topStats.size()) {
				ObdarexFeedbackStats stats = topStats.get(i);
				try {
					int percentInt = stats.getValueInt();
					if (percentInt > maxValue) {
						maxValue = percentInt;
						maxIndex = i;	
					}
				} catch (Exception e) {
					Logger.l(e);
				}
			}
		}
		
		// Compares neighbours among the first eight stats, e.g. 40, 40, 40 stays true and no bar
		// is highlighted; a single stat also counts as all the same, so a lone bar is never
		// highlighted.
		boolean allValuesAreTheSame = true;
		for (int i=1; allValuesAreTheSame && i<bars.length; i++) {
			if (i < topStats.size()) {
				allValuesAreTheSame = topStats.get(i).getValueInt() == topStats.get(i-1).getValueInt()?
						true : false;
			}
		}
		
		boolean hasBars = false;
		for (int i=0; i<bars.length; i++) {
			BarStatsView bar = bars[i];
			
			if (i < topStats.size()) {
				boolean isHighlighted = maxIndex == i;
				if (allValuesAreTheSame) {
					isHighlighted = false;
				}
				initBar(bar, topCategories.get(i), topStats.get(i), isHighlighted);
				hasBars = true;
			} else {
				bar.setVisibility(View.GONE);
			}
		}
		
		// The empty-state text and the two links are shown in exclusive pairs depending on
		// hasBars.
		TextView noFeedbackText = ((TextView) view.findViewById(R.id.no_obdarex_feedback));
		noFeedbackText.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
		noFeedbackText.setVisibility(hasBars ? View.GONE : View.VISIBLE);
		
		TextView editMyQuestions = ((TextView) view.findViewById(R.id.edit_my_questions));
		editMyQuestions.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
		editMyQuestions.setVisibility(hasBars ? View.VISIBLE : View.GONE);
		editMyQuestions.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				((MainActivity)getActivitySafe()).switchFragment(QuestionsFragment.newInstance());
			}
		});
		
		TextView fullStats = ((TextView) view.findViewById(R.id.full_stats));
		fullStats.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
		fullStats.setVisibility(hasBars ? View.VISIBLE : View.GONE);
		fullStats.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				loadMoreStats();
			}
		});
		
		return hasBars;
	}

	/**
	 * Shows progress, then requests stats for the user id stored in preferences. On success it
	 * opens ProfileMoreStats with a title and the returned Me under "data". The casts require the
	 * host activity to be a MainActivity.
	 */
	private void loadMoreStats() {
		((MainActivity)getActivitySafe()).showProgress(true);
		
		final GetProfileStats gps = new GetProfileStats(getActivitySafe(), Pref.getPrefString("obdarex_user_id"));
		gps.setListener(new APIMethod.APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				// The response can arrive after the fragment is detached; returning here also
				// leaves the progress indicator shown.
				if (getActivitySafe() == null) return;
				
				((MainActivity)getActivitySafe()).showProgress(false);
				
				// On an error or a null result, the progress is hidden and nothing opens.
				GetProfileStats getMe = (GetProfileStats) method;
				if (
					getMe.hasError() ||
					getMe.getResult() == null
				) {
					return;
				}
				
				Me data = ((GetProfileStats)method).getResult();
				if (getActivitySafe() != null) {
					Intent intent = new Intent(getActivitySafe(), ProfileMoreStats.class);
					intent.putExtra("title", getActivitySafe().getString(R.string.full_stats));
					intent.putExtra("data", data);
					getActivitySafe().startActivity(intent);	
				}
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
		gps.call();
	}

	/**
	 * The bar's tag stores the [category, stat] pair. The percent comes from the value with "%"
	 * removed, e.g. "45%" gives 45; an unparsable value is logged and the bar's percent is left as
	 * it was.
	 */
	private void initBar(BarStatsView bar, ObdarexCategoryStats cat, ObdarexFeedbackStats stat, boolean isHighlighted) {
		bar.setTag(new Object[] {cat, stat});
		
		bar.setLabel(stat.getKey());
		bar.setColors(cat.getTextColor(), cat.getColor(), cat.getColor());
		
		try {
			int percentInt = Integer.parseInt(stat.getValue().replace("%",  ""));
			bar.setPercent(percentInt);
		} catch (Exception e) {
			Logger.l(e);
		}
		
		bar.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				
			}
		});
		
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) bar.getLayoutParams();		
		// 10 dp side margins; the cast requires the bar to sit in a LinearLayout.
		lp.leftMargin = ViewUtils.dipToPixels(getActivitySafe(), 10);
		lp.rightMargin = lp.leftMargin;
		
		bar.setLayoutParams(lp);
	}

	/**
	 * For each archive group, adds a year title and then its items directly into mContent, giving
	 * the order title, items, title, items. Only the first group starts expanded; the others get
	 * fixed collapsed colors and hidden items.
	 */
	private void addArchivedYears() {
		// Captured before any view is added, so the layout listener can measure how much the
		// content grew.
		mContentInitialSize = mContent.getHeight();
		
		LayoutInflater inflater = LayoutInflater.from(getActivitySafe());
		
		// One Calendar is reused for every date pair and reads them in the default time zone.
		Calendar c = Calendar.getInstance();

		mArchivedGroups = new ArrayList<View>();
		
		ArrayList<Me.ArchiveItemGroup> items = mMe.getObdarexArchiveItems();
		for (int groupIndex = 0; groupIndex < items.size(); groupIndex++) {
			Me.ArchiveItemGroup item = items.get(groupIndex);
			
			TextView title = (TextView) inflater.inflate(R.layout.list_item_me_history_title, null);
			title.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.SEMI_BOLD));
			title.setText(String.valueOf(item.mYear));
			
			mContent.addView(title);
			
			ArrayList<View> itemViews = new ArrayList<View>();
			title.setTag(itemViews);
			
			title.setOnClickListener(new SafeOnClickListener() {
				
				@Override
				public void handleOnClick(View v) {
					// Tapping a title expands it, collapses every other group and records it as
					// mExpandedGroup; tapping the already expanded title keeps it open.
					for (View view : mArchivedGroups) {
						ArrayList<View> views = (ArrayList<View>) view.getTag();
						if (view == v) {
							mExpandedGroup = view;
							view.setBackgroundColor(getActivitySafe().getResources().getColor(R.color.dark_blue));
							((TextView)view).setTextColor(Color.WHITE);
							for (View view1 : views) {
								view1.setVisibility(View.VISIBLE);
							}
						} else {
							view.setBackgroundColor(0xFFF2F2F2);
							((TextView)view).setTextColor(0xFFB3B3B3);
							for (View view1 : views) {
								view1.setVisibility(View.GONE);
							}
						}
					}
				}
			});
			
			mArchivedGroups.add(title);
			if (groupIndex == 0) mExpandedGroup = title;
			
			for (int i = 0; i < item.mItems.size(); i++) {
				final ArchiveItem ai = item.mItems.get(i);
				
				View itemView = inflater.inflate(R.layout.list_item_me_history, null);
				itemView.setTag(ai);
				
				ImageView image = (ImageView) itemView.findViewById(R.id.image);
				ImageLoader.with(getActivitySafe())
					.load(ai.getUserImage())
					.into(image);
				
				TextView date = (TextView) itemView.findViewById(R.id.date);
				date.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
				
				c.setTimeInMillis(ai.getDateFrom());
				int yearStart = c.get(Calendar.YEAR);
				// Month names use the short US English form whatever the device locale.
				String monthStartName = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
				
				c.setTimeInMillis(ai.getDateTo());
				int yearEnd = c.get(Calendar.YEAR);
				String monthEndName = c.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.US);
				
				// When both ends fall in the same year only months show, e.g. "Jan - Mar";
				// otherwise only the start month also gets its year.
				if (yearStart == yearEnd) {
					date.setText(new StringBuilder(String.valueOf(monthStartName)).append(" - ").append(monthEndName).toString());
				} else {
					date.setText(new StringBuilder(String.valueOf(monthStartName)).append(" ").append(yearStart).append(" - ").append(monthEndName).toString());
				}
				
				TextView text = (TextView) itemView.findViewById(R.id.text);
				text.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
				text.setText(ai.getContent());
				
				mContent.addView(itemView);
				itemViews.add(itemView);
				
				// Only the last item of each group gets this listener. On layout it scrolls by the
				// content's growth, capped at half the screen height; the capped pixel value then
				// passes through dipToPixels, e.g. a growth of 600 on a 1920 px screen gives
				// min(600, 960) = 600, which is then converted as dp.
				if (item.mItems.size()-1 == i) {
					itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewOnGlobalLayoutListener(itemView) {
						@Override
						public void onGlobalLayout() {
							super.onGlobalLayout();
							
							int deltaHeight = (mContent.getHeight() - mContentInitialSize);

							int maxDelta = ViewUtils.getScreenSize(getActivitySafe()).y / 2;
							
							scrollBy(ViewUtils.dipToPixels(getActivitySafe(), Math.min(deltaHeight, maxDelta)));
						}
					});
				}
			}
			
			if (groupIndex != 0) {
				title.setBackgroundColor(0xFFF2F2F2);
				title.setTextColor(0xFFB3B3B3);
				for (View view : itemViews) {
					view.setVisibility(View.GONE);
				}
			}
		}
	}
	
	/**
	 * Moves the scroller by delta at once, then starts a 500 ms decelerating ScrollAnimation built
	 * with the same delta.
	 */
	private void scrollBy(int delta) {
		mScroller.scrollBy(0, delta);
		
		ScrollAnimation anim = new ScrollAnimation(mScroller, delta);
		anim.setDuration(500);
		anim.setInterpolator(AnimationUtils.loadInterpolator(getActivitySafe(), android.R.anim.decelerate_interpolator));
		mScroller.startAnimation(anim);
	}
	
	/**
	 * Passes the negative of the current offset, e.g. scrollY 300 gives -300, so the animation is
	 * built to travel back to the top.
	 */
	private void scrollToTop() {
		ScrollAnimation anim = new ScrollAnimation(mScroller, -mScroller.getScrollY());
		anim.setDuration(500);
		anim.setInterpolator(AnimationUtils.loadInterpolator(getActivitySafe(), android.R.anim.decelerate_interpolator));
		mScroller.startAnimation(anim);
	}
	
}
