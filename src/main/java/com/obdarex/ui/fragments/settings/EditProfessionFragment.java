/*
 * Edits a single profession value, with suggestions from the Globals list stored under
 * "profession". Pressing back or the header's done button passes the text to
 * OnEditProfessionDoneListener only when it is non-empty. An empty field instead keeps the editor
 * open with the keyboard shown.
 */
package com.obdarex.ui.fragments.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.obdarex.Globals;
import com.obdarex.api.data.GlobalString;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public class EditProfessionFragment extends BaseEditFragment {
	private static final String ARG_PROFESSION = "profession";

	private OnEditProfessionDoneListener mListener;
	private CustomEditText mProfession;

	public static EditProfessionFragment newInstance(String profession) {
		EditProfessionFragment fragment = new EditProfessionFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PROFESSION, profession);
		fragment.setArguments(args);
		return fragment;
	}

	public EditProfessionFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_settings_editor_profession, container, false);

		getHeader().showActionTextButton(true, R.string.done, new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				onBackPressed();
			}
		});

		initProfessionEdit(view);
		return view;
	}

	/**
	 * Consumes the back press unless input is valid and no listener is set. An empty field leaves
	 * the editor open with the keyboard shown.
	 */
	@Override
	public boolean onBackPressed() {
		boolean result = true;
		if(!checkValidInput()) {
			ViewUtils.showKeyboard(mProfession);
		} else if(mListener != null) {
			ViewUtils.hideKeyboard(mProfession);
			mListener.onEditProfessionDone(mProfession.getText().toString());
			getHeader().showActionTextButton(false, 0, null);
		} else {
			result = false;
		}
		return result;
	}

	public void setOnEditProfessionDoneListener(OnEditProfessionDoneListener listener) {
		mListener = listener;
	}	

	@Override
	public void onEditReady() {
		mProfession.requestFocus();
		ViewUtils.showKeyboard(mProfession);
	}
	
	private boolean checkValidInput() {
		return !TextUtils.isEmpty(mProfession.getText().toString());
	}
	
	private void initProfessionEdit(View view) {
		// The field's validator accepts anything; the non-empty requirement is enforced only by
		// checkValidInput when leaving the editor.
		mProfession = initEditor(view, R.id.profession, new EditValidator() {
			@Override
			public boolean validate(String value) {
				return true;
			}	
		});
		// Suggestions are optional: a missing list leaves the field as plain text. Any profession
		// text is accepted, not only list entries.
		ArrayList<GlobalString> professions = Globals.getInstance().getList("profession");
		if(professions != null) {
			mProfession.setAdapter(createStringsAdapter(professions));
		}
		mProfession.setText(getArguments().getString(ARG_PROFESSION));
		showClearButton(mProfession);
	}
	
	private ArrayAdapter<GlobalString> createStringsAdapter(ArrayList<GlobalString> strings) {
		GlobalString[] array = new GlobalString[strings.size()];
		strings.toArray(array);
		return new ArrayAdapter<GlobalString>(getActivity(), android.R.layout.simple_dropdown_item_1line, array);		
	}
	
	public interface OnEditProfessionDoneListener {
		void onEditProfessionDone(String value);
	}
}
