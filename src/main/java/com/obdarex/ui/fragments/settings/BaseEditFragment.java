/*
 * Sets up one text-entry row for settings editors: initEditor finds a CustomEditText and its clear
 * button inside a row view and wires a focus validator, a text watcher, a character filter and
 * handlers for the Done key and for the keyboard being hidden. The edit and its clear button hold
 * each other in their view tags, and showClearButton and the clear click handler both depend on
 * that. The Done key and the hidden keyboard both end editing through onBackPressed, so subclasses
 * decide there whether to commit. Subclasses call initEditor while building their view and may
 * override onEditReady.
 */
package com.obdarex.ui.fragments.settings;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.lorlalia.R;

public abstract class BaseEditFragment extends BaseFragment
{
	// Public methods

	public interface EditValidator
	{
		public boolean validate(String val);
	}

	/**
	 * Empty by default; subclasses override it, for example to focus their edit and show the
	 * keyboard.
	 */
	public void onEditReady()
	{
	}

	/**
	 * The row with the given id must contain children R.id.edit and R.id.clear; the configured
	 * edit is returned so the caller can keep it.
	 */
	protected CustomEditText initEditor(View view, int id, final EditValidator validator)
	{
		View editLine = view.findViewById(id);

		CustomEditText edit = (CustomEditText) editLine.findViewById(R.id.edit);
		// A threshold of 1 makes autocomplete suggestions appear after one typed character.
		edit.setThreshold(1);
		edit.setOnFocusChangeListener(new EditOnFocusChangeListener(edit, validator));
		edit.addTextChangedListener(new EditViewTextWatcher(edit));
		// Limits typed input to the letters, digits, apostrophe, hyphen, underscore, period and
		// space listed here.
		StringUtils.addEditorFilter(
			edit,
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'-_. ",
			0);

		edit.setOnEditorActionListener(new TextView.OnEditorActionListener()
		{
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				boolean val;

				// Only the Done action is consumed; returning false for any other action leaves it
				// to the default handling.
				if (EditorInfo.IME_ACTION_DONE == actionId)
				{
					onBackPressed();
					val = true;
				}
				else
				{
					val = false;
				}

				return val;
			}
		});

		edit.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener()
		{
			@Override
			public void onKeyboardHidden()
			{
				onBackPressed();
			}
		});

		View clear = editLine.findViewById(R.id.clear);
		clear.setOnClickListener(new SafeOnClickListener()
		{
			@Override
			public void handleOnClick(View v)
			{
				EditText e = (EditText) v.getTag();
				e.setText("");
			}
		});
		// Cross-linked tags: the clear handler reads its edit from the button's tag, and
		// showClearButton reads the button from the edit's tag, so neither tag may be reused.
		edit.setTag(clear);
		clear.setTag(edit);

		return edit;
	}

	protected void markEditError(EditText edit, boolean error)
	{
		if (error)
			edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.edit_error, 0);
		else
			edit.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
	}

	protected void showClearButton(EditText edit)
	{
		View clear = (View) edit.getTag();
		// INVISIBLE rather than GONE keeps the button's space in the row, so the edit's width does
		// not change as text appears.
		if (edit.getText().length() > 0)
		{
			clear.setVisibility(View.VISIBLE);
		}
		else
		{
			clear.setVisibility(View.INVISIBLE);
		}
	}

	// Private inner classes

	private class EditOnFocusChangeListener implements View.OnFocusChangeListener
	{
		// Private Data

		private CustomEditText mEdit;
		private EditValidator  mValidator;

		// Constructor

		public EditOnFocusChangeListener(CustomEditText edit, EditValidator validator)
		{
			mEdit = edit;
			mValidator = validator;
		}

		// Interface method

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// Validation runs only when focus leaves the edit; gaining focus leaves the current
			// error mark unchanged.
			if (!hasFocus)
			{
				String name = mEdit.getText().toString();
				markEditError(mEdit, !mValidator.validate(name));
			}
		}
	}

	private class EditViewTextWatcher implements TextWatcher
	{
		// Private Data

		private EditText mEdit;

		// Constructor

		public EditViewTextWatcher(EditText edit)
		{
			mEdit = edit;
		}

		// Interface methods

		public void afterTextChanged(Editable s)
		{
			// Runs after every change, including setText("") from the clear button, so the
			// button's visibility always follows the content.
			showClearButton(mEdit);
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		public void onTextChanged(CharSequence s, int start, int before, int count)
		{
		}
	}
}
