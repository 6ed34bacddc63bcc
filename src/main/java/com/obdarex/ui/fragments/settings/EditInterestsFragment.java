/*
 * Edits one interest value for the category given by the type argument. The text field completes
 * against the Globals list stored under that same type key. When the user presses back or the
 * header's done button, the text goes unchecked to OnEditInterestsDoneListener together with the
 * type.
 */
package com.obdarex.ui.fragments.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.api.data.GlobalString;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public class EditInterestsFragment extends BaseEditFragment {
	private static final String ARG_TYPE = "type";
	private static final String ARG_DEF_VALUE = "def_value";

	private OnEditInterestsDoneListener mListener;
	private CustomEditText mEdit;

	/**
	 * The type both selects the suggestion list and is passed back unchanged to the listener;
	 * defValue pre-fills the field.
	 */
	public static EditInterestsFragment newInstance(String type, String defValue) {
		EditInterestsFragment fragment = new EditInterestsFragment();
		Bundle args = new Bundle();
		args.putString(ARG_TYPE, type);
		args.putString(ARG_DEF_VALUE, defValue);
		fragment.setArguments(args);
		return fragment;
	}

	public EditInterestsFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_settings_editor_intresets, container, false);

		getHeader().showActionTextButton(true, R.string.done, new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				onBackPressed();
			}
		});

		initInterestsEdit(view);

		return view;
	}

	/**
	 * Always hides the keyboard, and consumes the back press only when a listener exists; the
	 * value is delivered even if empty, since there is no validity check here.
	 */
	@Override
	public boolean onBackPressed() {
		boolean result = false;
		ViewUtils.hideKeyboard(mEdit);
		if(mListener != null) {
			String value = mEdit.getText().toString();
			mListener.onEditInterestsDone(getArguments().getString(ARG_TYPE), value);
			getHeader().showActionTextButton(false, 0, null);
			result = true;
		}
		return result;
	}

	public void setOnEditInterestsDoneListener(OnEditInterestsDoneListener listener) {
		mListener = listener;
	}	

	@Override
	public void onEditReady() {
		mEdit.requestFocus();
		ViewUtils.showKeyboard(mEdit);
	}
	
	private void initInterestsEdit(View view) {
		// The validator accepts any value, so the field never blocks on content.
		mEdit = initEditor(view, R.id.intreset, new EditValidator() {
			@Override
			public boolean validate(String value) {
				return true;
			}	
		});
		String defValue = getArguments().getString(ARG_DEF_VALUE);
		mEdit.setText(defValue);
		// Without a list for this type, the field works as plain text with no suggestions. Each
		// value is logged before the adapter is built.
		ArrayList<GlobalString> values = Globals.getInstance().getList(getArguments().getString(ARG_TYPE));
		if(values != null) {
			for(GlobalString gs : values) {
				Logger.l("value: " + gs.mValue);
			}
			mEdit.setAdapter(createStringsAdapter(values));
		}
	}
	
	private ArrayAdapter<GlobalString> createStringsAdapter(ArrayList<GlobalString> strings) {
		GlobalString[] array = new GlobalString[strings.size()];
		strings.toArray(array);
		return new ArrayAdapter<GlobalString>(getActivity(), android.R.layout.simple_dropdown_item_1line, array);		
	}
	
	public interface OnEditInterestsDoneListener {
		void onEditInterestsDone(String type, String value);
	}
}
