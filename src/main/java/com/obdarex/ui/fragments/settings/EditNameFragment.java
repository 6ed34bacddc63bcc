/*
 * Edits a first and last name in two text fields, both pre-filled from the fragment arguments.
 * Pressing back or the header's done button delivers both names to OnEditNameDoneListener only
 * when neither field is empty. Otherwise the keyboard is shown on the first-name field and the
 * editor stays open.
 */
package com.obdarex.ui.fragments.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

public class EditNameFragment extends BaseEditFragment {
	private static final String ARG_FIRST_NAME = "first_name";
	private static final String ARG_LAST_NAME = "last_name";

	private OnEditNameDoneListener mListener;
	private CustomEditText mFirstName;
	private CustomEditText mLastName;

	public static EditNameFragment newInstance(String firstName, String lastName) {
		EditNameFragment fragment = new EditNameFragment();
		Bundle args = new Bundle();
		args.putString(ARG_FIRST_NAME, firstName);
		args.putString(ARG_LAST_NAME, lastName);
		fragment.setArguments(args);
		return fragment;
	}

	public EditNameFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_settings_editor_name, container, false);

		getHeader().showActionTextButton(true, R.string.done, new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				onBackPressed();
			}
		});

		initFirstNameEdit(view);
		initLastNameEdit(view);

		return view;
	}

	/**
	 * Returns true when the back press is consumed, in both the invalid case and the delivered
	 * case. It returns false only when input is valid but no listener is set, so the press passes
	 * on.
	 */
	@Override
	public boolean onBackPressed() {
		boolean result = true;
		if(!checkValidInput()) {
			ViewUtils.showKeyboard(mFirstName);
		} else if(mListener != null) {
			ViewUtils.hideKeyboard(mLastName);
			mListener.onEditNameDone(mFirstName.getText().toString(), mLastName.getText().toString());
			getHeader().showActionTextButton(false, 0, null);
		} else {
			result = false;
		}
		return result;
	}

	public void setOnEditNameDoneListener(OnEditNameDoneListener listener) {
		mListener = listener;
	}	

	@Override
	public void onEditReady() {
		mFirstName.requestFocus();
		ViewUtils.showKeyboard(mFirstName);
	}
	
	/**
	 * Both names are required; a single space counts as non-empty here.
	 */
	private boolean checkValidInput() {
		return !TextUtils.isEmpty(mFirstName.getText().toString()) &&
			   !TextUtils.isEmpty(mLastName.getText().toString());
	}
	
	private void initFirstNameEdit(View view) {
		// Each field's validator applies the same non-empty rule as checkValidInput.
		mFirstName = initEditor(view, R.id.first_name, new EditValidator() {
			@Override
			public boolean validate(String value) {
				return !TextUtils.isEmpty(value);
			}	
		});
		mFirstName.setText(getArguments().getString(ARG_FIRST_NAME));
		showClearButton(mFirstName);
	}

	private void initLastNameEdit(View view) {
		mLastName = initEditor(view, R.id.last_name, new EditValidator() {
			@Override
			public boolean validate(String value) {
				return !TextUtils.isEmpty(value);
			}	
		});
		mLastName.setText(getArguments().getString(ARG_LAST_NAME));
		showClearButton(mLastName);
	}
	
	public interface OnEditNameDoneListener {
		void onEditNameDone(String firstName, String lastName);
	}
}
