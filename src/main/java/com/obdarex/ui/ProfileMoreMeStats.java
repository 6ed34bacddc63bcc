/*
 * Displays a MeMore object passed in the intent as a stack of category blocks. Each block has an
 * icon loaded by ImageLoader and one line per answer reading "title: text", with the title in bold
 * and the rest in regular type. The heading text comes from the name extra. Done leaves through
 * onBackPressed with RESULT_OK.
 */
package com.obdarex.ui;

import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarex.ImageLoader;
import com.obdarex.api.data.MeMore;
import com.obdarex.utils.CustomTypefaceSpan;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

public class ProfileMoreMeStats extends BaseActivity {

	public static final String EXTRA_DATA = "data";
	public static final String EXTRA_NAME = "name";

	private MeMore mData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_profile_more_me);

		initActionButtons();

		TextView title = (TextView)findViewById(R.id.title);
		title.setTypeface(FontUtils.getFont(getApplicationContext(), Font.SEMI_BOLD));
		title.setText(getIntent().getStringExtra(EXTRA_NAME));

		// onLoadContentDone reads this field directly, so the intent must carry the data extra
		// before the views are built.
		mData = (MeMore)getIntent().getParcelableExtra(EXTRA_DATA);

		onLoadContentDone();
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
		ViewGroup stats = (ViewGroup)findViewById(R.id.stats);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Blocks and their lines are added in list order, so the screen follows the order of
		// categories and answers in the data.
		for (int i = 0 ; i < mData.getCategories().size(); i++) {
			MeMore.MeMoreCategory c = mData.getCategories().get(i);
			View catView = inflater.inflate(R.layout.view_profile_state_more_line, null);
			ImageView icon = (ImageView)catView.findViewById(R.id.icon);
			ImageLoader.with(getApplicationContext()).load(c.mIcon).into(icon);
			ViewGroup lines = (ViewGroup)catView.findViewById(R.id.lines);

			for (int j = 0; j < c.mAnswers.size(); j++) {
				MeMore.MeMoreAnswer a = c.mAnswers.get(j);
				View item = inflater.inflate(R.layout.view_profile_state_more_line_item, null);
				TextView lable = (TextView)item.findViewById(R.id.lable);

				String text = a.mTitle + ": " + a.mText;
				SpannableStringBuilder ssb = new SpannableStringBuilder(text);

				CustomTypefaceSpan spanTitle = new CustomTypefaceSpan("", FontUtils.getFont(getApplicationContext(), Font.BOLD));
				// indexOf finds the first colon. For title "Age" and text "30", the string "Age:
				// 30" gets bold over 0..3 ("Age") and regular over 4..7 (" 30"), and the colon
				// itself stays unstyled. A colon inside the title would move that split.
				int titleEndIndex = text.indexOf(':');
				ssb.setSpan(spanTitle, 0, titleEndIndex, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);


				CustomTypefaceSpan spanText = new CustomTypefaceSpan("", FontUtils.getFont(getApplicationContext(), Font.REGULAR));
				ssb.setSpan(spanText, titleEndIndex + 1 , text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

				lable.setText(ssb);

				lines.addView(item);
			}

			stats.addView(catView);
		}

	}
}
