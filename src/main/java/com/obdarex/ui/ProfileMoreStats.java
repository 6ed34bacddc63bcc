/*
 * Renders a Me object from the intent as a statistics screen. An optional paragraph of bubble
 * feedbacks with their counts comes first, then one bar-chart section per top feedback type of
 * each category. Each section gets a title looked up in the object's titles map, a color read from
 * the "categories" globals list, and the category icon. The title extra, when non-empty, replaces
 * the layout's heading after the content is built.
 */
package com.obdarex.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.api.data.ObdarexCategoryStats;
import com.obdarex.api.data.ObdarexFeedbackStats;
import com.obdarex.api.data.BubbleFeedback;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.data.Me;
import com.obdarex.ui.views.BarStatsView;
import com.obdarex.utils.CustomTypefaceSpan;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileMoreStats extends BaseActivity {

	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_TITLE = "title";

	private Me mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_more);

		initActionButtons();

		

		// Must be set before onLoadContentDone, which reads it without a null check.
		mData = getIntent().getParcelableExtra(EXTRA_DATA);

		onLoadContentDone();
		
		
		String title = getIntent().getStringExtra(EXTRA_TITLE);
		if (!TextUtils.isEmpty(title)) {
			((TextView)findViewById(R.id.title)).setText(title);
		}
	}

	private void initActionButtons() {
		TextView done = (TextView)findViewById(R.id.done);
		done.setTypeface(FontUtils.getFont(this, Font.SEMI_BOLD));
		done.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				onBackPressed();
				setResult(RESULT_OK);
			}
		});

	}

	private void onLoadContentDone() {
		ViewGroup statsBars = (ViewGroup)findViewById(R.id.stats_bars);
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// Load bubble feedbacks
		if (mData.getBubbleFeedbacks().length > 0){
			View bubbleView = inflater.inflate(R.layout.view_stats_bubble_details, null);
			TextView bubbleViewTitle = (TextView) bubbleView.findViewById(R.id.stat_type);
			bubbleViewTitle.setTypeface(FontUtils.getFont(this, Font.BOLD));
			
			SpannableStringBuilder sb = new SpannableStringBuilder();
			BubbleFeedback[] bf = mData.getBubbleFeedbacks();
			// Counts characters on the current visual line so the text can be broken by hand
			// before a line passes 45 characters.
			int currLineWidth = 0;
			for (int i = 0; i < bf.length; i++){
				BubbleFeedback c = bf[i];
				
				int startIndex = sb.length();
				
				String nameStr = c.getTotal()+" ";
				String bubble = c.getBubble();
				
				// Every bubble but the last gets a "; " separator.
				if (i < bf.length - 1){
					bubble = bubble + "; ";
				}
				// Example: with 40 characters on the line, a count "3 " and a bubble "kind; "
				// total 48, so a newline is prepended to the count and the counter restarts. The
				// newline is then counted in the new line's width, making it 9.
				if ((currLineWidth + nameStr.length() + bubble.length()) > 45){
					currLineWidth = 0;
					nameStr = "\n"+nameStr;
				}
				sb.append(nameStr);
				CustomTypefaceSpan boldFont = new CustomTypefaceSpan("", FontUtils.getFont(this, Font.BOLD));
				boldFont.setColor(getResources().getColor(R.color.light_blue_1));
				// The count and its trailing space are bold light blue and the bubble text is
				// regular dark blue; each span starts where its own text was appended.
				sb.setSpan(boldFont, startIndex, startIndex+nameStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				startIndex += nameStr.length();
				
				sb.append(bubble);
				CustomTypefaceSpan regularFont = new CustomTypefaceSpan("", FontUtils.getFont(this, Font.REGULAR));
				regularFont.setColor(getResources().getColor(R.color.dark_blue_1));
				sb.setSpan(regularFont, startIndex, startIndex+bubble.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				
				currLineWidth += (nameStr.length() + bubble.length());
			}
			
			TextView bubbles = (TextView) bubbleView.findViewById(R.id.bubbles);
			bubbles.setText(sb);
			statsBars.addView(bubbleView);
		}
		
		ArrayList<GlobalString> categoriesGlobals = Globals.getInstance().getList("categories");
		int sectionCount = 0;
		for (int i = 0; i < mData.getCategories().size(); i++) {
			ObdarexCategoryStats category = mData.getCategories().get(i);
			for (ObdarexFeedbackStats stats : category.getTopFeedbacks()) {
				// Each top feedback only supplies a type; the section shows every feedback of that
				// type in the category. A type with no feedbacks is skipped and does not count as
				// a section.
				ArrayList<ObdarexFeedbackStats> feedbacks = category.getFeedbacksByType(stats.getFeedbackType());
				if (feedbacks.isEmpty()) {
					continue;
				}
				
				View statsView = createStatBars(inflater, category, feedbacks);
				// The divider is hidden only above the first section, and only when no bubble
				// block was added before it.
				if (sectionCount == 0 && mData.getBubbleFeedbacks().length == 0) {
					statsView.findViewById(R.id.div).setVisibility(View.GONE);
				}
				// Titles are keyed as "qType" followed by the first feedback's type.
				String title = mData.getTitles().get("qType" + feedbacks.get(0).getFeedbackType());
				int textColor = 0;
				// The category's text color value is used as an index into the categories globals,
				// whose entry holds JSON with a text_color field. A null list, an index out of
				// range or a parse failure leaves textColor at 0.
				int catId = category.getTextColor();
					
				if (categoriesGlobals != null) {
					if (catId >= 0 && catId < categoriesGlobals.size()) {
						try {
							JSONObject cat = new JSONObject(categoriesGlobals.get(catId).mValue);
							textColor = Color.parseColor(cat.optString("text_color"));
						} catch (Exception e) {
							Logger.l(e);
						}
					}
				}
				
				TextView titleView = (TextView)statsView.findViewById(R.id.stat_type);
				titleView.setTypeface(FontUtils.getFont(this, Font.BOLD));
				titleView.setTextColor(textColor);
				titleView.setText(title.toUpperCase());
				
				ImageView icon = (ImageView)statsView.findViewById(R.id.stat_type_image);
				ImageLoader.with(getApplicationContext()).load(category.getCategoryImage()).into(icon);
				statsBars.addView(statsView);

				sectionCount++;
			}
		}
	}

	@SuppressLint("InflateParams")
	private View createStatBars(LayoutInflater inflater, ObdarexCategoryStats c, ArrayList<ObdarexFeedbackStats> stats) {
		
		// Builds one section view with one bar per stat, in list order.
		View retVal = inflater.inflate(R.layout.view_stats_details, null);
		ViewGroup barsGroup = (ViewGroup)retVal.findViewById(R.id.bars);

		BarStatsView[] bars = new BarStatsView[stats.size()];
		for (int i = 0; i < bars.length; i++) {
			bars[i] = (BarStatsView)inflater.inflate(R.layout.view_stat_bar, null);
			barsGroup.addView(bars[i]);
		}

		// Highest value among the bars
		int maxValue = 0;
		for (int i = 0; i < bars.length; i++) {
			if (i < stats.size()) {
				ObdarexFeedbackStats stat = stats.get(i);
				try {
					int percentInt = stat.getValueInt();
					if (percentInt > maxValue) {
						maxValue = percentInt;
					}
				} catch (Exception e) {
					Logger.l(e);
				}
			}
		}

		for (int i = 0; i < bars.length; i++) {
			if (i < stats.size()) {
				ObdarexFeedbackStats stat = stats.get(i);
				BarStatsView bar = bars[i];
				// Each bar gets a fixed height of 60 and the category's colors.
				bar.setHeight(60);
				bar.setColors(c.getTextColor(), c.getColor(), c.getColor());
				bar.setLabel(stat.getKey());
				try {
					// A value such as "42%" becomes 42; a value that doesn't parse is logged and
					// that bar gets no percent set.
					int percentInt = Integer.parseInt(stat.getValue().replace("%", ""));
					bar.setPercent(percentInt);
				} catch (Exception e) {
					Logger.l(e);
				}
			} else {
				bars[i].setVisibility(View.GONE);
			}
		}

		return retVal;
	}

}
