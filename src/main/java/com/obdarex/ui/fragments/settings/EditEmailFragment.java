/*
 * Edits the user's email address in a single row set up by initEditor and filled from the "email"
 * argument. On back, an empty field keeps the editor open and shows the keyboard; otherwise the
 * keyboard is hidden and the text goes to the listener. Only emptiness is checked, since the row's
 * validator accepts any text.
 */
package com.obdarex.ui.fragments.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

public class EditEmailFragment
	extends BaseEditFragment
{
	// Constants

	private static final String ARG_EMAIL = "email";

	public static EditEmailFragment newInstance(String email)
	{
		EditEmailFragment fragment = new EditEmailFragment();

		Bundle args = new Bundle();
		args.putString(ARG_EMAIL, email);
		fragment.setArguments(args);

		return fragment;
	}

	// Public methods

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.frag_settings_editor_email, container, false);
		initEmailEdit(view);

		return view;
	}

	@Override
	public boolean onBackPressed()
	{
		boolean val;
		// An empty field consumes the back press and keeps the keyboard up, so the editor cannot
		// be left blank; false is returned only when the input is valid and no listener is set.
		if (!checkValidInput())
		{
			val = true;
			ViewUtils.showKeyboard(mEmail);
		}
		else if (mListener != null)
		{
			val = true;

			ViewUtils.hideKeyboard(mEmail);
			mListener.onEditEmailDone(mEmail.getText().toString());
		}
		else
		{
			val = false;
		}

		return val;
	}

	public void setOnEditEmailDoneListener(OnEditEmailDoneListener listener)
	{
		mListener = listener;
	}

	@Override
	public void onEditReady()
	{
		mEmail.requestFocus();
		ViewUtils.showKeyboard(mEmail);
	}

	// Private methods

	private boolean checkValidInput()
	{
		// Only emptiness is checked; the text's format is not.
		return !TextUtils.isEmpty(mEmail.getText().toString());
	}

	private void initEmailEdit(View view)
	{
		mEmail = initEditor(view, R.id.email, new EditValidator()
		{
			@Override
			public boolean validate(String val)
			{
				return true;
			}
		});
		// A null argument leaves the field empty, because TextView shows null text as an empty
		// string.
		mEmail.setText(getArguments().getString(ARG_EMAIL));
		showClearButton(mEmail);
	}

	// Data

	private CustomEditText mEmail;
	private OnEditEmailDoneListener mListener;

	// Interfaces

	public interface OnEditEmailDoneListener
	{
		public void onEditEmailDone(String newEmail);
	}
}
