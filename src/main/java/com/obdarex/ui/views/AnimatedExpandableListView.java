/*
 * An ExpandableListView whose adapter splits child access into getRealChildView and
 * getRealChildrenCount. The nested adapter forwards the list's getChildView and getChildrenCount
 * calls to those methods unchanged, so expanding and collapsing behave exactly as in the base
 * class.
 */
package com.obdarex.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * An ExpandableListView whose adapter supplies its children through the "real" child methods.
 * Groups expand and collapse the plain ExpandableListView way.
 */
public class AnimatedExpandableListView extends ExpandableListView {

  public AnimatedExpandableListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Subclasses give their children through getRealChildView and getRealChildrenCount, and the
   * list asks for them through getChildView and getChildrenCount.
   */
  public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

    public abstract View getRealChildView(int groupPosition, int childPosition,
        boolean isLastChild, View convertView, ViewGroup parent);

    public abstract int getRealChildrenCount(int groupPosition);

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
        View convertView, ViewGroup parent) {
      // Passes every argument through as is, including convertView, so the subclass is responsible
      // for reusing recycled child views.
      return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
      return getRealChildrenCount(groupPosition);
    }
  }
}
