/*
 * Lets the user build a list of free-text interests shown as tappable bubbles in a FlowLayout.
 * Starting values come from the fragment arguments, and the edit suggests entries from the global
 * "interests" list. The Done key or the add button appends the typed text as a bubble and clears
 * the edit; tapping a bubble removes it. On back, the bubble texts are collected in display order
 * and passed to the listener.
 */
package com.obdarex.ui.fragments.settings;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.api.data.GlobalString;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.ui.views.FlowLayout;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public class EditCustomInterestsFragment
	extends BaseEditFragment
{
	// Constants

	private static final String ARG_DEF_VALUE = "def_value";

	public static EditCustomInterestsFragment newInstance(String[] defValue)
	{
		EditCustomInterestsFragment fragment = new EditCustomInterestsFragment();

		Bundle args = new Bundle();
		// The array may be null; onCreateView then starts with no bubbles.
		args.putStringArray(ARG_DEF_VALUE, defValue);
		fragment.setArguments(args);

		return fragment;
	}

	// Public methods

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_settings_editor_intresets_custom, container, false);
		mContainer = (FlowLayout) view.findViewById(R.id.container);

		initInterestsEdit(view);

		String[] values = getArguments().getStringArray(ARG_DEF_VALUE);
		if (values != null)
		{
			for (String value : values)
			{
				addToContainer(value);
			}
		}

		view
			.findViewById(R.id.add)
			.setOnClickListener(
				new SafeOnClickListener()
				{
					@Override
					public void handleOnClick(View v)
					{
						onAdd();
					}
				});

		return view;
	}

	@Override
	public boolean onBackPressed()
	{
		// Returning true tells the caller the back press was handled; with no listener it returns
		// false so the default back handling goes ahead.
		ViewUtils.hideKeyboard(mEdit);

		boolean val;
		if (mListener != null)
		{
			val = true;

			// Every child of mContainer is a TextView from addToContainer, and child order is
			// display order, so retVal keeps the order the user sees.
			int count = mContainer.getChildCount();
			String[] retVal = new String[count];

			for (int i = 0; i < count; ++i)
			{
				TextView tv = (TextView) mContainer.getChildAt(i);
				retVal[i] = tv.getText()
					.toString();
			}

			mListener.onEditInterestsDone(retVal);
		}
		else
		{
			val = false;
		}

		return val;
	}

	public void setOnEditCustomInterestsDoneListener(
		OnEditCustomInterestsDoneListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onEditReady()
	{
		mEdit.requestFocus();
		ViewUtils.showKeyboard(mEdit);
	}

	// Private methods

	private void initInterestsEdit(View view)
	{
		// This validator accepts everything, so the edit is never marked with an error.
		mEdit = initEditor(view, R.id.intreset, new EditValidator()
		{
			@Override
			public boolean validate(String val)
			{
				return true;
			}
		});

		// An edit holds only one editor-action listener, so this replaces the one from initEditor:
		// here Done adds the interest instead of leaving the editor.
		mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean val;

				if (EditorInfo.IME_ACTION_DONE == actionId)
				{
					onAdd();
					val = true;
				}
				else
				{
					val = false;
				}

				return val;
			}
		});

		ArrayList<GlobalString> values = Globals.getInstance().getList("interests");
		if (values != null)
		{
			for (GlobalString gs : values)
			{
				Logger.l("value: " + gs.mValue);
			}

			// Autocomplete is set up only when the global "interests" list exists; otherwise the
			// edit offers no suggestions.
			mEdit.setAdapter(createStringsAdapter(values));
		}
	}

	private ArrayAdapter<GlobalString> createStringsAdapter(ArrayList<GlobalString> strings)
	{
		// ArrayAdapter shows each item through its toString, so suggestions read as GlobalString
		// renders itself.
		GlobalString[] array = new GlobalString[strings.size()];
		strings.toArray(array);
		return new ArrayAdapter<GlobalString>(
			getActivity(),
			android.R.layout.simple_dropdown_item_1line,
			array);
	}

	private TextView addToContainer(String text)
	{
		TextView view = (TextView) getActivity().getLayoutInflater()
			.inflate(R.layout.view_item_bubble_value, null, true);
		Typeface font = FontUtils.getFont(getActivity(), Font.REGULAR);
		view.setTypeface(font);
		view.setText(text);
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.setOnClickListener(new SafeOnClickListener()
		{
			@Override
			public void handleOnClick(View v)
			{
				mContainer.removeView(v);
			}
		});
		mContainer.addView(view);

		// The layout params are read after addView because the container supplies them; the height
		// is 5% of the screen's y size, for example 1920 px gives 96 px.
		FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams) view.getLayoutParams();
		lp.height = (int) (ViewUtils.getScreenSize(getActivity()).y * 0.05f);
		view.setLayoutParams(lp);

		return view;
	}

	private void onAdd()
	{
		String text = mEdit.getText().toString();
		// Empty text is ignored; the same text can be added more than once because nothing checks
		// for duplicates.
		if (!TextUtils.isEmpty(text))
		{
			addToContainer(text);
			mEdit.setText("");
		}
	}

	// Data

	private FlowLayout mContainer;
	private CustomEditText mEdit;
	private OnEditCustomInterestsDoneListener mListener;

	// Interfaces

	public interface OnEditCustomInterestsDoneListener
	{
		public void onEditInterestsDone(String[] intetests);
	}
}
