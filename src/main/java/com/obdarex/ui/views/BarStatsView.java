/*
 * Shows one labelled horizontal bar whose length is a percentage of the view's width, with the
 * percent text beside it. The setters store the label, percent, height and colours. The bar width
 * and row heights are applied once, in a global-layout callback registered in onFinishInflate,
 * after the view and its percent text have been measured. setColors can replace the given colours
 * with ones read from the "categories" global list.
 */
package com.obdarex.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.api.data.GlobalString;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class BarStatsView extends FrameLayout {
    /**
     * Label, percent and bar views are looked up in onFinishInflate, so every setter that touches
     * them must be called after inflation.
     */
    private TextView mLabel;
    private TextView mPercent;
    private View mBar;
    /**
     * Fraction from 0 to 1 derived from the percent; for example, 75 becomes 0.75.
     */
    private float mValue;
    /**
     * Bar height in dp; 0 means the layout callback uses 40.
     */
    private int mHeight;
    private ArrayList<GlobalString> mCategoriesGlobals;

    public BarStatsView(Context context) {
        super(context);
    }

    public BarStatsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLabel(String txt) {
        mLabel.setText(txt);
    }

    public void setPercent(int percent) {
        mPercent.setText(percent + "%");
        mValue = ((float) percent) / 100.0f;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setColors(int textColor, int percentColor, int bgColor) {
        if (mCategoriesGlobals == null)
            mCategoriesGlobals = Globals.getInstance().getList("categories");
        // The bgColor argument doubles as an index into the categories list. Only when it is in
        // range are the three colours taken from that entry's JSON "bg_color" and "text_color",
        // with the percent text reusing the background colour.
        int id = bgColor;
        if (mCategoriesGlobals != null && id >= 0 && id < mCategoriesGlobals.size()) {
            try {
                JSONObject cat = new JSONObject(mCategoriesGlobals.get(id).mValue);
                String bg = cat.optString("bg_color");
                bgColor = Color.parseColor(bg);
                percentColor = Color.parseColor(bg);
                String text = cat.optString("text_color");
                textColor = Color.parseColor(text);
            } catch (Exception e) {
                Logger.l(e);
            }
        }
        mLabel.setTextColor(textColor);
        mPercent.setTextColor(percentColor);
        mBar.setBackgroundColor(bgColor);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mBar = findViewById(R.id.bar);
        mBar.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The callback runs only once, so the percent and height must be set
                        // before the first layout pass to take effect.
                        mBar.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        if (mHeight == 0)
                            mHeight = 40;

                        // Example: a view 300px wide with percent text 60px wide and a percent of
                        // 50 gives a bar 0.5 × 240 = 120px wide.
                        int barWidth = getWidth() - mPercent.getWidth();
                        FrameLayout.LayoutParams barLP = (LayoutParams) mBar.getLayoutParams();
                        barLP.width = (int) (mValue * barWidth);
                        barLP.height = ViewUtils.dipToPixels(getContext(), mHeight);

                        FrameLayout.LayoutParams labelLP = (LayoutParams) mLabel.getLayoutParams();
                        // Label and percent text get the bar's pixel height so the row lines up.
                        labelLP.height = barLP.height;

                        FrameLayout.LayoutParams percentLP = (LayoutParams) mPercent.getLayoutParams();
                        percentLP.height = barLP.height;

                        // The cast requires the parent to be a LinearLayout; any other parent
                        // throws ClassCastException here.
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) getLayoutParams();
                        lp.topMargin = ViewUtils.dipToPixels(getContext(), 5);
                        setLayoutParams(lp);
                    }
                });
        // These lookups come after the listener is registered, but they still run before the
        // callback fires on a later layout.
        mLabel = (TextView) findViewById(R.id.label);
        mLabel.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.SEMI_BOLD));
        mPercent = (TextView) findViewById(R.id.percent);
        mPercent.setTypeface(FontUtils.getFont(getContext(), FontUtils.Font.SEMI_BOLD));
    }
}
