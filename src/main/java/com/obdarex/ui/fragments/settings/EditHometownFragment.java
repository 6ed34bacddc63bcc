/*
 * Lets the user edit a hometown as three text fields (country, a state field shown only for the
 * United States, and city), then returns them joined as "country;state;city" through
 * OnEditHometownDoneListener. The saved string is split back into the fields when the view is
 * built. The country and state fields complete against lists read from Globals under "countries"
 * and "usa_states". Those lists are refreshed while the fragment is resumed, because it is
 * registered as a Globals update listener between onResume and onPause. Typing an exact list entry
 * moves focus to the next field. Validation checks the text against whichever lists are loaded.
 */
package com.obdarex.ui.fragments.settings;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.api.data.GlobalString;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public class EditHometownFragment extends BaseEditFragment implements Globals.GlobalsUpdateListener {
	private static final String ARG_HOMETOWN = "hometown";

	private OnEditHometownDoneListener mListener;
	private CustomEditText mCountry;
	private CustomEditText mState;
	private CustomEditText mCity;
	
	/**
	 * Lookup lists for the country and state fields; either may be null until Globals supplies it,
	 * and while null any text in that field passes validation.
	 */
	private ArrayList<GlobalString> mCountries;
	private ArrayList<GlobalString> mStates;
	
	/**
	 * The argument is a previously saved "country;state;city" string; it may be null or empty,
	 * which leaves all three fields blank.
	 */
	public static EditHometownFragment newInstance(String hometown) {
		EditHometownFragment fragment = new EditHometownFragment();
		Bundle args = new Bundle();
		args.putString(ARG_HOMETOWN, hometown);
		fragment.setArguments(args);
		return fragment;
	}

	public EditHometownFragment() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_settings_editor_hometown, container, false);
		
		getHeader().showActionTextButton(true, R.string.done, new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				onBackPressed();
			}
		});
		
		// initEditors must run before the init*Edit methods, because it assigns mCountry and
		// mState, which they use.
		String hometown = getArguments().getString(ARG_HOMETOWN);
		initEditors(view, hometown);
		initCountryEdit(view);
		initStateEdit(view);
		initCity(view);
		setValidInput(checkValidInput());
		
		((App)getActivity().getApplication()).trackScreen("SignUpHometown");
		// Focus is cleared from all three fields so none starts in editing mode; onEditReady later
		// gives focus to the country field.
		mCountry.clearFocus();
		mCity.clearFocus();
		mState.clearFocus();
		
		return view;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registration is paired with the removal in onPause, so list updates only reach this
		// fragment while it is resumed.
		Globals.getInstance().addGlobalsUpdateListener(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Globals.getInstance().removeGlobalsUpdateListener(this);
		ViewUtils.hideKeyboard(mCountry);
	}

	@Override
	public boolean onBackPressed() {
		boolean result = true;
		if(!checkValidInput()) {
			ViewUtils.showKeyboard(mCountry);
		} else 
		if(mListener != null) {
			ViewUtils.hideKeyboard(mCountry);
			String country = mCountry.getText().toString();
			String state = "";
			// State text is sent only for the United States, so a state left over from an earlier
			// country choice is dropped. For example, "France" with "Texas" in the state field
			// becomes "France;;Paris".
			if(isUSA(country)) {
				state = mState.getText().toString();
			}
			String city = mCity.getText().toString();
			mListener.onEditHometownDone(country + ";" + state + ";" + city);
			getHeader().showActionTextButton(false, 0, null);			
		} else {
			result = false;
		}
		return result;
	}
	
	public void setOnEditHometownDoneListener(OnEditHometownDoneListener listener) {
		mListener = listener;
	}
	
	@Override
	public void onEditReady() {
		mCountry.requestFocus();
		ViewUtils.showKeyboard(mCountry);
	}
	
	@Override
	public void onGlobalUpdate(String key, final ArrayList<GlobalString> strings) {
		// Keys other than "countries" and "usa_states" are ignored.
		if("countries".equals(key)) {
			mCountries = strings;
			updateAdapter(mCountry, strings);
		} else
		if("usa_states".equals(key)) {
			mStates = strings;
			updateAdapter(mState, strings);
		}
	}

	/**
	 * The adapter is replaced on the UI thread because updates may arrive from another thread. It
	 * is skipped if the fragment is no longer attached to an activity.
	 */
	private void updateAdapter(final CustomEditText edit, final ArrayList<GlobalString> strings) {
		if(getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					edit.setAdapter(createStringsAdapter(strings));
				}
			});
		}
	}
	
	/**
	 * Copies the list into an array and wraps it in a one-line dropdown adapter for the
	 * autocomplete field.
	 */
	protected ArrayAdapter<GlobalString> createStringsAdapter(ArrayList<GlobalString> strings) {
		GlobalString[] array = new GlobalString[strings.size()];
		strings.toArray(array);
		return new ArrayAdapter<GlobalString>(getActivity(), android.R.layout.simple_dropdown_item_1line, array);		
	}
	
	/**
	 * Valid means the country is non-empty, the state is non-empty when the country is the United
	 * States, and both fields pass their list checks. For example, "United States" with an empty
	 * state fails, and "Canada" with an empty state passes.
	 */
	private boolean checkValidInput() {
		String country = mCountry.getText().toString();
		return !TextUtils.isEmpty(country) &&
			   (!isUSA(country) || !TextUtils.isEmpty(mState.getText().toString())) &&
			   validateCountry() &&
			   validateState();
	}
	
	/**
	 * Fills the field with defValue and opens suggestions after one typed character. Every focus
	 * change, gained or lost, re-runs the error marking.
	 */
	private CustomEditText initEditor(View view, int id, String defValue) {
		// Each id names a container layout; the actual text field inside it has the shared id
		// edit.
		final CustomEditText editor = (CustomEditText) view.findViewById(id).findViewById(R.id.edit);
		editor.setText(defValue);
		editor.setThreshold(1);
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					onEditStart();
				}
				validateValues();
			}
		});
		editor.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
			@Override
			public void onKeyboardHidden() {
				onEditFinished();
				ViewUtils.hideKeyboard(editor);
			}
		});
		return editor;
	}
	
	private void initEditors(View view, String answer) {
		String country = "";
		String state = "";
		String city = "";
		if(!TextUtils.isEmpty(answer)) {
			// String.split drops trailing empty tokens, so "France;;" gives only ["France"]. The
			// length checks therefore leave missing state and city values as "".
			String[] tokens = answer.split(";");
			if(tokens.length > 0) {
				country = tokens[0];
			}
			if(tokens.length > 1) {
				state = tokens[1];
			}
			if(tokens.length > 2) {
				city = tokens[2];
			}
		}
		mCountry = initEditor(view, R.id.country, country);
		mState = initEditor(view, R.id.state, state);
		mState.setText(state);
		// The state row is shown up front only when a saved state exists; otherwise its visibility
		// stays as the layout defines it until a country is chosen.
		if(!TextUtils.isEmpty(state)) {
			mState.setVisibility(View.VISIBLE);
			((ViewGroup)mState.getParent()).setVisibility(View.VISIBLE);
		}
		// The city field does not go through initEditor; initCity re-fetches it and attaches its
		// own listeners. Input is limited to the listed letters, digits and punctuation.
		mCity = (CustomEditText) view.findViewById(R.id.city).findViewById(R.id.edit);
		StringUtils.addEditorFilter(mCity, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'-_. ", 0);
		mCity.setText(city);
	}
	
	private void initCountryEdit(View view) {
		// The list may be null here; it then arrives later through onGlobalUpdate.
		mCountries = Globals.getInstance().getList("countries");
		if(mCountries != null) {
			mCountry.setAdapter(createStringsAdapter(mCountries));
		}
		mCountry.addTextChangedListener(new TextWatcher() {
			// Set just before the field text is replaced with the list's own spelling. This lets
			// the resulting nested onTextChanged skip the lookup, which would otherwise match
			// again and call setText in an endless loop.
			boolean mIgnoreNextTextChange = false;
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				setValidInput(checkValidInput());
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mIgnoreNextTextChange) {
					mIgnoreNextTextChange = false;
				} else {
					String text = s.toString();
					if(mCountries != null) {
						GlobalString country = null;
						// Case-insensitive exact match, stopping at the first hit. Typing "united
						// states" matches and is rewritten to the list's spelling.
						for(int i=0; country == null && i < mCountries.size(); i++) {
							GlobalString curr = mCountries.get(i);
							if(curr.mValue.equalsIgnoreCase(text)) {
								country = curr;
							}
						}
						if(country != null) {
							onCountryEditDone(country);
							mIgnoreNextTextChange = true;
							mCountry.setText(country.mValue);
						}
					}
				}
			}
			
		});
	}
	
	/**
	 * Shows the state row (field and parent) and focuses it for the United States; for any other
	 * country it hides the row and moves focus to the city.
	 */
	private void onCountryEditDone(GlobalString country) {
		if(isUSA(country.mValue)) {
			mState.setVisibility(View.VISIBLE);
			((ViewGroup)mState.getParent()).setVisibility(View.VISIBLE);
			mState.requestFocus();
		} else {
			mState.setVisibility(View.GONE);
			((ViewGroup)mState.getParent()).setVisibility(View.GONE);
			mCity.requestFocus();
		}
	}
	
	/**
	 * Case-insensitive comparison against a fixed name, so it depends on the list using exactly
	 * this spelling.
	 */
	private boolean isUSA(String country) {
		return country.equalsIgnoreCase("united states");
	}
	
	/**
	 * The state field is only marked while it is visible, so a hidden state never shows an error.
	 */
	private void validateValues() {
		markEditError(mCountry, !validateCountry());
		if(mState.getVisibility() == View.VISIBLE) {
			markEditError(mState, !validateState());
		}
	}
	
	/**
	 * Returns true for empty text or when the list is not loaded; otherwise the text must match a
	 * list entry, ignoring case.
	 */
	private boolean validateCountry() {
		boolean result = true;
		String text = mCountry.getText().toString();
		if(!TextUtils.isEmpty(text) && mCountries != null) {
			result = false;
			for(int i=0; i < mCountries.size(); i++) {
				GlobalString curr = mCountries.get(i);
				if(curr.mValue.equalsIgnoreCase(text)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	private boolean validateState() {
		boolean result = true;
		String text = mState.getText().toString();
		// Same rule as validateCountry but against the state list.
		if(!TextUtils.isEmpty(text) && mStates != null) {
			result = false;
			for(int i=0; i < mStates.size(); i++) {
				GlobalString curr = mStates.get(i);
				if(curr.mValue.equalsIgnoreCase(text)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	private void initStateEdit(View view) {
		mStates = Globals.getInstance().getList("usa_states");
		if(mStates != null) {
			mState.setAdapter(createStringsAdapter(mStates));
		}
		mState.addTextChangedListener(new TextWatcher() {
			boolean mIgnoreNextTextChange = false;
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				setValidInput(checkValidInput());
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(mIgnoreNextTextChange) {
					mIgnoreNextTextChange = false;
				} else {
					String text = s.toString();
					if(mStates != null) {
						GlobalString state = null;
						// Mirrors the country watcher: an exact case-insensitive match moves focus
						// to the city and normalises the spelling, with the flag suppressing the
						// nested change.
						for(int i=0; state == null && i < mStates.size(); i++) {
							GlobalString curr = mStates.get(i);
							if(curr.mValue.equalsIgnoreCase(text)) {
								state = curr;
							}
						}
						if(state != null) {
							onStateEditDone(state);
							mIgnoreNextTextChange = true;
							mState.setText(state.mValue);
						}
					}
				}
			}
			
		});
	}
	
	private void onStateEditDone(GlobalString country) {
		mCity.requestFocus();
	}
	
	private void onEditStart() {
		Logger.l("onEditStart");
	}
	
	private void onEditFinished() {
		Logger.l("onEditFinished");
	}
	
	private void initCity(View view) {
		// Looks up the same view that initEditors already assigned to mCity and adds the city's
		// listeners to it.
		mCity = (CustomEditText) view.findViewById(R.id.city).findViewById(R.id.edit);
		mCity.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				setValidInput(checkValidInput());
			}
		});
		mCity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					onEditStart();
				}
				validateValues();
			}
		});
		mCity.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
			@Override
			public void onKeyboardHidden() {
				onEditFinished();
				ViewUtils.hideKeyboard(mCity);
			}
		});
		// Any editor action (for example the keyboard's done key) ends editing and hides the
		// keyboard. Returning true marks the action as handled.
		mCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				onEditFinished();
				ViewUtils.hideKeyboard(mCity);
				return true;
			}
		});
	}
	
	private void setValidInput(boolean checkValidInput) {
		
	}

	public interface OnEditHometownDoneListener {
		void onEditHometownDone(String location);
	}
}
