package com.obdarex.utils;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * Draws its text in the given Typeface and, only once setColor was called, in that colour;
 * otherwise the text keeps the view's colour.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

	private Typeface mTypeface;
	private boolean mHasColor;
	private int mColor;

	public CustomTypefaceSpan(String family, Typeface typeface) {
		super(family);
		mTypeface = typeface;
	}

	public void setColor(int color) {
		mColor = color;
		mHasColor = true;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		ds.setTypeface(mTypeface);
		if (mHasColor) {
			ds.setColor(mColor);
		}
	}

	@Override
	public void updateMeasureState(TextPaint paint) {
		paint.setTypeface(mTypeface);
	}
}
