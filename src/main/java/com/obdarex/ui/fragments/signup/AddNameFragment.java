/*
 * Collects a first and last name for a signup step and stores them as "first;last", restoring them
 * by splitting a saved answer on ";". Input counts as valid only when both fields are non-empty,
 * rechecked after every text change, and a field that loses focus while empty gets an error icon.
 * The editor action on the last name field ends editing. If the registration item is missing, the
 * activity restarts at SplashActivity, as in the other signup steps.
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
import com.obdarex.ui.SplashActivity;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

public class AddNameFragment extends AddDetailsFragment {

	private CustomEditText mFirstName;
	private CustomEditText mLastName;
	
    public static AddNameFragment newInstance(int itemIndex) {
    	AddNameFragment fragment = new AddNameFragment();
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
	        // Editors must exist before restoreFromAnswer writes into them.
	        initEditors(view);
	
	        String answer = getItem().getAnswer();
	        if (!TextUtils.isEmpty(answer)) {
	        	// Restoring before the text watchers are attached means these setText calls
	        	// trigger no validity update; validity is set once below instead.
	        	restoreFromAnswer(answer);
	        }
	        
	        initFirstNameEdit(view);
	        initLastNameEdit(view);
	        
	        setValidInput(checkValidInput());

	        App app = (App)getActivity().getApplication();
	        app.trackScreen("SignUpName");
        }
        
        
        return view;
    }
    
    
    @Override
   	public void onPause() {
   		super.onPause();
   	    
   	    ViewUtils.hideKeyboard(mFirstName);
   	}


	@Override
	protected int getLayout() {
		return R.layout.frag_add_name;
	}
	
	
	@Override
	protected void saveAnswer() {
		String first = mFirstName.getText().toString();
		String last  = mLastName.getText().toString();

		// E.g. "Ann;Lee"; an empty first name gives ";Lee".
		getItem().setAnswer(first + ";" + last);
	}
	
	
	private boolean checkValidInput() {
		return !TextUtils.isEmpty(mFirstName.getText().toString()) &&
			   !TextUtils.isEmpty(mLastName.getText().toString());
	}

	
	private void restoreFromAnswer(String answer) {
		// split drops trailing empty tokens: "Ann;" yields ["Ann"] and leaves the last name
		// unchanged, while ";Lee" yields ["", "Lee"].
		String[] tokens = answer.split(";");
		if (tokens.length > 0) {
			mFirstName.setText(tokens[0]);
		}
		if (tokens.length > 1) {
			mLastName.setText(tokens[1]);
		}
	}
	
	
	/**
	 * Shared setup for both name fields: a regular font, the character filter, and focus handling
	 * that starts an edit on focus and validates on focus loss.
	 */
	private CustomEditText initEditor(View view, int id) {
		final CustomEditText editor = (CustomEditText)view.findViewById(id);
		editor.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		
		StringUtils.addEditorFilter(editor, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'-_. ", 0);

		
		editor.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					onEditStart();
					
				} else {
					// Compared by identity when focus changes, after initEditors has assigned both
					// fields; any other editor is treated as the last name.
					if (mFirstName == v) {
						markEditError(mFirstName, !validateFirstName());
						
					} else {
						markEditError(mLastName, !validateLastName());
					}
				}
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
	
	
	private void initEditors(View view) {
		mFirstName = initEditor(view, R.id.first_name);
		mLastName = initEditor(view, R.id.last_name);
	}
	
	
	private void initFirstNameEdit(View view) {
		
		mFirstName.addTextChangedListener(new TextWatcher() {
			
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
	}

	
	/**
	 * Shows the error drawable at the right end of the field; zeros remove all compound drawables.
	 */
	private void markEditError(CustomEditText editor, boolean hasErrors) {
		if (hasErrors) {
			editor.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.edit_error, 0);
			
		} else {
			editor.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
	}
	

	/**
	 * Only emptiness is checked, so a first name of a single space is accepted.
	 */
	private boolean validateFirstName() {
		String text = mFirstName.getText().toString();
		
		return !TextUtils.isEmpty(text);
	}
	
	
	private boolean validateLastName() {
		String text = mLastName.getText().toString();
		
		return !TextUtils.isEmpty(text);
	}
	
	
	private void initLastNameEdit(View view) {
		mLastName.addTextChangedListener(new TextWatcher() {
			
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
		
		// Only the last name field handles the editor action: any action id ends editing, hides
		// the keyboard and is consumed by returning true.
		mLastName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				onEditFinished();
				ViewUtils.hideKeyboard(mLastName);
				return true;
			}
		});
	}

	
}
