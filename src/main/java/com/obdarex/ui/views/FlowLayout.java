/*
 * Measures and places children in wrapped rows using one shared rule: a child starts a new line
 * when it would push a non-empty line past the available width. onMeasure adds up line widths and
 * heights to size the layout, and onLayout repeats the same walk to position each child inside its
 * margins. Children must carry FlowLayout.LayoutParams, which the generate methods ensure, because
 * both passes read margins through a cast. GONE children take no space in either pass.
 */
package com.obdarex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Places its children left to right and starts a new line when the next child would not fit in
 * the width. Children are top-aligned in their line, and a line is as tall as its tallest child
 * (margins included). The layout's own height is the sum of its lines plus padding.
 */
public class FlowLayout extends ViewGroup {

  public static class LayoutParams extends ViewGroup.MarginLayoutParams {

    public LayoutParams(Context context, AttributeSet attrs) {
      super(context, attrs);
    }

    public LayoutParams(int width, int height) {
      super(width, height);
    }

    public LayoutParams(ViewGroup.LayoutParams source) {
      super(source);
    }

    public LayoutParams(ViewGroup.MarginLayoutParams source) {
      super(source);
    }
  }

  public FlowLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // An UNSPECIFIED width never wraps, so all children go on one line.
    int maxLineWidth = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
        ? Integer.MAX_VALUE
        : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
    int lineWidth = 0;
    int lineHeight = 0;
    int widest = 0;
    int height = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      // Each child is measured against the full width, with nothing marked as used, not against
      // the space left on its line.
      measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
      // A child wider than the whole line still gets a line of its own.
      if (lineWidth > 0 && lineWidth + childWidth > maxLineWidth) {
        // For example, with a line width of 100 and children 60 and 50 wide, 60 + 50 > 100, so the
        // second child opens a new line and the first line closes with widest at 60.
        widest = Math.max(widest, lineWidth);
        height += lineHeight;
        lineWidth = 0;
        lineHeight = 0;
      }
      lineWidth += childWidth;
      lineHeight = Math.max(lineHeight, childHeight);
    }
    // Closes the last open line, which the loop never adds itself.
    widest = Math.max(widest, lineWidth);
    height += lineHeight;
    // resolveSize lets an EXACTLY spec override the content size and an AT_MOST spec cap it.
    setMeasuredDimension(
        resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
        resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Takes the final width from the bounds and applies the same wrap test as onMeasure, so the
    // lines here match the measured height.
    int maxRight = r - l - getPaddingRight();
    int x = getPaddingLeft();
    int y = getPaddingTop();
    int lineHeight = 0;
    for (int i = 0; i < getChildCount(); i++) {
      View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }
      LayoutParams lp = (LayoutParams) child.getLayoutParams();
      int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
      int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
      if (x > getPaddingLeft() && x + childWidth > maxRight) {
        x = getPaddingLeft();
        y += lineHeight;
        lineHeight = 0;
      }
      int left = x + lp.leftMargin;
      int top = y + lp.topMargin;
      // Margins offset the child but are not part of its laid-out size.
      child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
      x += childWidth;
      lineHeight = Math.max(lineHeight, childHeight);
    }
  }

  @Override
  protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
    return p instanceof LayoutParams;
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  @Override
  protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
    // Margins from incoming MarginLayoutParams are kept; plain params get zero margins.
    if (p instanceof ViewGroup.MarginLayoutParams) {
      return new LayoutParams((ViewGroup.MarginLayoutParams) p);
    }
    return new LayoutParams(p);
  }
}
