/*
 * Shows the details of one feedback type within a stats category: a title and icon in the
 * category's colors, up to eight percentage bars, and a blurred snapshot behind them. onCreate
 * reads three parcelable extras (the user, the category and one stat) and uses the stat's feedback
 * type both to pick the title and to select which of the category's feedbacks become bars. The
 * background bitmap is applied after the first layout pass and recycled in onStop.
 */
package com.obdarex.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.api.data.ObdarexCategoryStats;
import com.obdarex.api.data.ObdarexFeedbackStats;
import com.obdarex.api.data.Me;
import com.obdarex.ui.views.BarStatsView;
import com.obdarex.utils.BlurBackgroundDrawable;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

import java.util.ArrayList;

public class StatsDetailsActivity extends BaseActivity {
    public static final String EXTRA_ME = "me";
    public static final String EXTRA_STAT_CAT = "stat_cat";
    public static final String EXTRA_STAT_STAT = "stat";
    private View mContent;
    private Bitmap mBackground;
    private ObdarexCategoryStats mCategory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats_details);

        initBackground();
        initActionButtons();

        mCategory = getIntent().getParcelableExtra(EXTRA_STAT_CAT);
        ObdarexFeedbackStats stats = getIntent().getParcelableExtra(EXTRA_STAT_STAT);

        Me me = getIntent().getParcelableExtra(EXTRA_ME);
        // The title key is built from the feedback type, so a stat of type 3 looks up "qType3" in
        // the user's titles map.
        String type = me.getTitles().get("qType" + stats.getFeedbackType());
        TextView typeTV = (TextView) findViewById(R.id.type);
        typeTV.setTypeface(FontUtils.getFont(this, FontUtils.Font.BOLD));
        typeTV.setTextColor(mCategory.getTextColor());
        typeTV.setText(type.toUpperCase());
        ImageView typeIcon = (ImageView) findViewById(R.id.type_image);
        ImageLoader.with(this.getApplicationContext()).load(mCategory.getCategoryImage()).into(typeIcon);


        // Only feedbacks sharing the passed stat's type are charted, so the passed stat acts as a
        // selector for the whole group.
        ArrayList<ObdarexFeedbackStats> bars = mCategory.getFeedbacksByType(stats.getFeedbackType());
        initBars(bars);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The background is switched to a plain color before the bitmap is recycled, because
        // Android throws if a view later draws a recycled bitmap.
        mContent.setBackgroundColor(Color.WHITE);

        if (mBackground != null) {
            mBackground.recycle();
            mBackground = null;
        }
    }

    private void initBackground() {
        mContent = findViewById(R.id.background);
        // The snapshot is applied on the first global layout, and the listener unregisters itself
        // so this happens only once per creation.
        mContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //remove listener
                mContent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // The bitmap stored under "snapshot" is fetched here and kept in mBackground so
                // that onStop can recycle it; if nothing is stored, the view keeps its layout
                // background.
                mBackground = (Bitmap)((App)getApplicationContext()).removeObject("snapshot");
                if (mBackground != null) {
                    mContent.setBackgroundDrawable(new BlurBackgroundDrawable(mBackground, 0, 0));
                }
            }
        });
    }

    private void initActionButtons() {
        TextView continueTV = (TextView) findViewById(R.id.done);
        continueTV.setTypeface(FontUtils.getFont(this, FontUtils.Font.SEMI_BOLD));

        continueTV.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                // Going back ends this screen; RESULT_OK is set only afterwards.
                onBackPressed();
                setResult(RESULT_OK);
            }
        });
    }

    private void initBars(ArrayList<ObdarexFeedbackStats> bars) {
        BarStatsView bar1 = (BarStatsView) findViewById(R.id.bar_1);
        BarStatsView bar2 = (BarStatsView) findViewById(R.id.bar_2);
        BarStatsView bar3 = (BarStatsView) findViewById(R.id.bar_3);
        BarStatsView bar4 = (BarStatsView) findViewById(R.id.bar_4);
        BarStatsView bar5 = (BarStatsView) findViewById(R.id.bar_5);
        BarStatsView bar6 = (BarStatsView) findViewById(R.id.bar_6);
        BarStatsView bar7 = (BarStatsView) findViewById(R.id.bar_7);
        BarStatsView bar8 = (BarStatsView) findViewById(R.id.bar_8);

        BarStatsView[] barViews = new BarStatsView[]{bar1, bar2, bar3, bar4, bar5, bar6, bar7, bar8};

        int maxValue = 0;
        for (int i = 0; i < barViews.length; i++) {
            if (i < bars.size()) {
                ObdarexFeedbackStats data = bars.get(i);
                try {
                    int value = data.getValueInt();
                    if (value > maxValue) maxValue = value;
                } catch (Exception e) {
                    Logger.l(e);
                }
            }
        }

        for (int i = 0; i < barViews.length; i++) {
            // The eight bar views are filled in order from the list. For example, with three
            // feedbacks, bar_1 to bar_3 are shown and bar_4 to bar_8 are hidden, while any
            // feedback past the eighth is never drawn.
            if (i < bars.size()) {
                ObdarexFeedbackStats data = bars.get(i);
                BarStatsView barView = barViews[i];
                barView.setHeight(60);
                barView.setColors(mCategory.getTextColor(), mCategory.getColor(), mCategory.getColor());
                barView.setLabel(data.getKey());
                try {
                    // The value is read as a percent string, so "45%" becomes 45. If parsing
                    // fails, the error is logged and the bar keeps its label and colors but gets
                    // no percent.
                    int percent = Integer.parseInt(data.getValue().replace("%", ""));
                    barView.setPercent(percent);
                } catch (Exception e) {
                    Logger.l(e);
                }
            } else {
                barViews[i].setVisibility(View.GONE);
            }
        }
    }
}
