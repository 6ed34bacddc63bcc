/*
 * Collects a hometown as country, state and city fields for a signup step, with country and state
 * suggesting entries from the global lists "countries" and "usa_states". onCreateView splits any
 * saved answer on ";" to prefill the fields, then wires watchers that re-run checkValidInput and
 * report the result through setValidInput after each text change. A typed value that exactly
 * matches a list entry is rewritten to that entry's spelling and moves focus on, showing the state
 * field only for the United States. The lists are read once at creation and replaced whenever
 * Globals pushes an update while the fragment is resumed, and saveAnswer writes the fields back in
 * the same ";" format.
 */
package com.obdarex.ui.fragments.signup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.api.data.GlobalString;
import com.obdarex.ui.SplashActivity;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public class AddHomeTownFragment extends AddDetailsFragment implements Globals.GlobalsUpdateListener {

	private CustomEditText mCountry;
	private CustomEditText mState;
	private CustomEditText mCity;

	/**
	 * Both lists may be null when Globals has no such list yet; validation then accepts any text
	 * and suggestions appear only after onGlobalUpdate delivers one.
	 */
	private ArrayList<GlobalString> mCountries;
	private ArrayList<GlobalString> mStates;
	
    public static AddHomeTownFragment newInstance(int itemIndex) {
    	AddHomeTownFragment fragment = new AddHomeTownFragment();
        Bundle args = new Bundle();
        args.putInt("item_index", itemIndex);
        fragment.setArguments(args);
        return fragment;
    }
    

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if (getItem() == null) {
			// No registration item available - restart from the splash screen
			Intent intent = new Intent(getActivity(), SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			getActivity().finish();
			getActivity().overridePendingTransition(0, 0);

        } else {
	        // Must run before the other init steps and checkValidInput, which all read mCountry,
	        // mState and mCity.
	        initEditors(view, getItem().getAnswer());
	
			initCountryEdit(view);
	        initStateEdit(view);
	        initCity(view);
	        
	        setValidInput(checkValidInput());
	        
	        App app = (App)getActivity().getApplication();
	        app.trackScreen("SignUpHometown");
	        
	        // Drops focus the fields may have taken while being filled, so the focus listeners do
	        // not start an edit at creation.
	        mCountry.clearFocus();
	        mCity.clearFocus();
	        mState.clearFocus();
        }

        return view;
    }
    
    
    @Override
    public void onResume() {
    	super.onResume();
	    // Paired with the removal in onPause, so updates reach this fragment only while it is
	    // resumed.
	    Globals.getInstance().addGlobalsUpdateListener(this);
    }
    
    
	@Override
	public void onPause() {
		super.onPause();
	    Globals.getInstance().removeGlobalsUpdateListener(this);
	    
	    ViewUtils.hideKeyboard(mCountry);
	}


	@Override
	public void onGlobalUpdate(String name, ArrayList<GlobalString> values) {
		// Replacing the list and the adapter together keeps suggestions and validation on the same
		// data; other names are ignored.
		if ("countries".equals(name)) {
			mCountries = values;
			updateAdapter(mCountry, values);
			
		} else if ("usa_states".equals(name)) {
			mStates = values;
			updateAdapter(mState, values);
		}
	}


	@Override
	protected int getLayout() {
		return R.layout.frag_add_home_town;
	}


	@Override
	protected void saveAnswer() {
		String country = mCountry.getText().toString();
		String state   = mState.getText().toString();
		String city    = mCity.getText().toString();
		
		// Stored as "country;state;city", e.g. "Canada;;Toronto" when the state field was cleared
		// for a non-US country; initEditors parses this format back.
		getItem().setAnswer(country+";"+state+";"+city);
	}
	

	/**
	 * Valid when the country is non-empty, the state is non-empty for the United States, and both
	 * values pass list validation; city text is not part of the check. E.g. "united states" with
	 * an empty state gives false, and a listed "Canada" with no state gives true.
	 */
	private boolean checkValidInput() {
		boolean ret = false;
		
		String country = mCountry.getText().toString();
		
		if (!TextUtils.isEmpty(country)) {
			if (isUSA(country)) {
				String state = mState.getText().toString();
				if (!TextUtils.isEmpty(state)) {
					ret = true;
				} 
			} else {
				ret = true;
			}

			// An empty state passes validateState, so a non-US country with the hidden, empty
			// state field still counts as valid.
			ret &= validateCountry() && validateState();
		}
		
		return ret;
	}
	
	
	/**
	 * Shared setup for country and state: threshold 1 shows suggestions from the first typed
	 * character, and every focus change, gained or lost, refreshes the error icons.
	 */
	private CustomEditText initEditor(View view, int id, String defaultValue) {
		final CustomEditText editor = (CustomEditText)view.findViewById(id);
		editor.setText(defaultValue);
		editor.setThreshold(1);
		
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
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
	

	/**
	 * String.split drops trailing empty tokens, so "Canada;;" yields just ["Canada"] and state and
	 * city stay empty, while "Canada;;Toronto" yields three tokens with an empty state.
	 */
	private void initEditors(View view, String answer) {
		String country = "";
		String state   = "";
		String city    = "";

		if (!TextUtils.isEmpty(answer)) {
			String[] tokens = answer.split(";");
			if (tokens.length > 0) {
				country = tokens[0];
			}
			if (tokens.length > 1) {
				state = tokens[1];
			}
			if (tokens.length > 2) {
				city = tokens[2];
			}
		} 
		
		mCountry = initEditor(view, R.id.country, country);
		mState   = initEditor(view, R.id.state, state);
		mState.setText(state);
		// The state field is made visible only when a state was saved; otherwise it keeps the
		// layout's visibility until a US country is matched.
		if (!TextUtils.isEmpty(state)) {
			mState.setVisibility(View.VISIBLE);	
		}
		
		// City gets no suggestions or initEditor listeners here; initCity looks it up again and
		// attaches its own.
		mCity    = (CustomEditText)view.findViewById(R.id.city);
		mCity.setText(city);
	}

	
	private void initCountryEdit(View view) {
		// Null if the list is not loaded yet; the adapter is then set later by onGlobalUpdate.
		mCountries = Globals.getInstance().getList("countries");
		if (mCountries != null) {
			mCountry.setAdapter(createStringsAdapter(mCountries));
		}		

		StringUtils.addEditorFilter(mCountry, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'-_. ", 0);

		
		mCountry.addTextChangedListener(new TextWatcher() {
			
			// A case-insensitive exact match against the list, e.g. "CANADA", jumps focus onward
			// and replaces the text with the list's spelling of that entry.
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Skip the change caused by replacing the text with the matched country
				if (mIgnoreNextTextChange) {
					mIgnoreNextTextChange = false;
					
				} else {
					String text = s.toString();
					if (mCountries != null) {
						GlobalString country = null;
						for (int i=0; country == null && i < mCountries.size(); i++) {
							GlobalString curr = mCountries.get(i);
							if (curr.mValue.equalsIgnoreCase(text)) {
								country = curr;
							}
						}
						
						if (country != null) {
							onCountryEditDone(country);
							// Set before setText because setText calls onTextChanged again right
							// away, and that nested call must not search again.
							mIgnoreNextTextChange = true;
							mCountry.setText(country.mValue);
						}
					}
				}
			}
			
			// One flag per watcher, so the country and state watchers skip only their own
			// rewrites.
			boolean mIgnoreNextTextChange = false;
			
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			public void afterTextChanged(Editable s) {
				// Runs for every change, including the rewrite skipped in onTextChanged, so
				// validity always reflects the final text.
				setValidInput(checkValidInput());	
			}
		});
	}
	
	private void onCountryEditDone(GlobalString country) {
		// For a non-US country the state text is cleared as well as hidden, so no stale state goes
		// into the saved answer or the validation.
		if (isUSA(country.mValue)) {
			mState.setVisibility(View.VISIBLE);
			mState.requestFocus();
			
		} else {
			mState.setText("");
			mState.setVisibility(View.GONE);
			mCity.requestFocus();
		}
	}
	
	private boolean isUSA(String country) {
		// Ignores case only: "United States" matches, while "USA" or extra spaces do not.
		return country.equalsIgnoreCase("united states");
	}

	
	/**
	 * Puts the error drawable at the right end of the field; passing zeros removes all compound
	 * drawables, not just that icon.
	 */
	private void markEditError(CustomEditText editor, boolean hasErrors) {
		if (hasErrors) {
			editor.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.edit_error, 0);
			
		} else {
			editor.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}

	
	private void validateValues() {
		markEditError(mCountry, !validateCountry());
		
		// A hidden state field is never marked, so its empty value shows no error.
		if (mState.getVisibility() == View.VISIBLE) {
			markEditError(mState, !validateState());
		}
	}
	
	
	/**
	 * Returns false only for non-empty text with a loaded list and no case-insensitive match;
	 * empty text or a missing list gives true.
	 */
	private boolean validateCountry() {
		boolean ret = true;
		
		String text = mCountry.getText().toString();

		if (!TextUtils.isEmpty(text) && mCountries != null) {
			for (int i=0; i < mCountries.size(); i++) {
				GlobalString curr = mCountries.get(i);
				if (curr.mValue.equalsIgnoreCase(text)) {
					// Return ok when found
					return ret;
				}
			}
			ret = false;
		}
		
		return ret;
	}
	
	
	/**
	 * Same rule as validateCountry, applied to the state text and the "usa_states" list.
	 */
	private boolean validateState() {
		boolean ret = true;
		
		String text = mState.getText().toString();

		if (!TextUtils.isEmpty(text) && mStates != null) {
			for (int i=0; i < mStates.size(); i++) {
				GlobalString curr = mStates.get(i);
				if (curr.mValue.equalsIgnoreCase(text)) {
					// Return ok when found
					return ret;
				}
			}
			ret = false;
		}
		
		return ret;
	}
	
	
	/**
	 * Mirrors initCountryEdit for states; a matched state moves focus to the city field.
	 */
	private void initStateEdit(View view) {
		mStates = Globals.getInstance().getList("usa_states");
		if (mStates != null) {
			mState.setAdapter(createStringsAdapter(mStates));
		}
		
		StringUtils.addEditorFilter(mState, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'-_. ", 0);
		
		
		mState.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Skip the change caused by replacing the text with the matched state
				if (mIgnoreNextTextChange) {
					mIgnoreNextTextChange = false;
					
				} else {
					String text = s.toString();
					if (mStates != null) {
						GlobalString state = null;
						for (int i=0; state == null && i < mStates.size(); i++) {
							GlobalString curr = mStates.get(i);
							if (curr.mValue.equalsIgnoreCase(text)) {
								state = curr;
							}
						}
						
						if (state != null) {
							onStateEditDone(state);
							mIgnoreNextTextChange = true;
							mState.setText(state.mValue);
						}
					}
				}
			}
			
			boolean mIgnoreNextTextChange = false;
			
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
			}
			
			public void afterTextChanged(Editable s) {
				setValidInput(checkValidInput());
			}
		});
	}

	
	/**
	 * The argument is the matched state; only the focus change uses it.
	 */
	private void onStateEditDone(GlobalString country) {
		mCity.requestFocus();
	}
	
	
	/**
	 * City has no list; its watcher re-runs the same validity check as the other fields, and its
	 * focus listener mirrors the one from initEditor.
	 */
	private void initCity(View view) {
		mCity = (CustomEditText)view.findViewById(R.id.city);
		
		mCity.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				setValidInput(checkValidInput());
			}
		});
		
		mCity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					onEditStart();
				} 
				
				validateValues();
			}
		});
		
		StringUtils.addEditorFilter(mCity, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'-_. ", 0);
		
		
		mCity.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
			
			@Override
			public void onKeyboardHidden() {
				onEditFinished();
				ViewUtils.hideKeyboard(mCity);
			}
		});
		
		// Any editor action, whatever its id, ends editing and hides the keyboard; returning true
		// marks the action as handled.
		mCity.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				onEditFinished();
				ViewUtils.hideKeyboard(mCity);
				return true;
			}
		});
	}
	
}
