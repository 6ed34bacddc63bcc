/*
 * Lets the user pick one answer from chips built from the registration item's default values, or
 * type a custom one in an "other" editor that adds and selects a new chip. mSelectedView holds the
 * single highlighted chip, and selecting one enables input through setValidInput(true). On
 * creation a saved answer is restored by selecting the matching default chip, or by adding it as
 * an extra chip when it is not among the defaults. saveAnswer stores the selected chip's text, and
 * the analytics screen name depends on the item index.
 */
package com.obdarex.ui.fragments.signup;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.api.methods.user.UserInit;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.ui.views.FlowLayout;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

public class AddMultiResultFragment extends AddDetailsFragment {

	private View mRoot;
	private FlowLayout mContainer;
	/**
	 * Null until a chip is selected; it is the only chip drawn with the selected background.
	 */
	private TextView mSelectedView;
	private TextView   mOtherActivator;
	private CustomEditText mOther;
	private View       mOtherClear;  
			
	
    public static AddMultiResultFragment newInstance(int itemIndex) {
    	AddMultiResultFragment fragment = new AddMultiResultFragment();
        Bundle args = new Bundle();
        args.putInt("item_index", itemIndex);
        fragment.setArguments(args);
        return fragment;
    }

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = super.onCreateView(inflater, container, savedInstanceState);
		
		mContainer = (FlowLayout)mRoot.findViewById(R.id.container);
		String answer = getItem().getAnswer();
		// Starts true for an empty answer, so no blank extra chip is added. E.g. defaults
		// ["A","B"] with answer "C" give chips A, B and C with C selected; answer "B" just selects
		// B.
		boolean answerFound = TextUtils.isEmpty(answer);
		
		UserInit.UserInitResponse.RegisterationItem item = getItem();
		String[] defaultValues = item.getDefaultValues(); 
		
		if (defaultValues != null) {
			for (String value : defaultValues) {
				TextView v = addToContainer(value);
				if (!answerFound && value.equals(answer)) {
					answerFound = true;
					selectView(v);
				}
			}
		}
		
		if (!answerFound) {
			TextView v = addToContainer(answer);
			selectView(v);
		}
		
		initOtherEditor(mRoot);
		
		// Nothing restored, so input stays invalid until a chip is tapped or a custom value is
		// entered.
		if (mSelectedView == null) {
			setValidInput(false);
		}
		
		int index = getArguments().getInt("item_index");
        // Index 4 is tracked as "SignUpTvMovie"; any other index is tracked as "SignUpSingerBand".
        if (4 == index) {
	        App app = (App)getActivity().getApplication();
	        app.trackScreen("SignUpTvMovie");
	        
        } else {
	        App app = (App)getActivity().getApplication();
	        app.trackScreen("SignUpSingerBand");
        }
        
        
		return mRoot;
	}

	
	@Override
	protected int getLayout() {
		return R.layout.frag_add_multi;
	}

	
	@Override
	protected void saveAnswer() {
		// With no chip selected, the item's previous answer is left as it was.
		if (mSelectedView != null) {
			getItem().setAnswer(mSelectedView.getText().toString());
		}
	}
	
	
	private void initOtherEditor(View view) {
		mOtherActivator = (TextView)view.findViewById(R.id.other_activator);
		mOtherActivator.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		
		// Swaps the activator for the editor and its clear button, and brings up the keyboard.
		mOtherActivator.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				mOther.setVisibility(View.VISIBLE);
				mOther.requestFocus();
				ViewUtils.showKeyboard(mOther);
				mOtherClear.setVisibility(View.VISIBLE);
				mOtherActivator.setVisibility(View.GONE);
				onEditStart();
			}
		});
		
		mOther = (CustomEditText)view.findViewById(R.id.other);
		mOther.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		mOther.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				
				// Trimmed text that is not empty becomes a new chip and is selected, even if an
				// equal chip exists; empty text just closes the editor. Returning false leaves the
				// action unconsumed.
				String text = mOther.getText().toString().trim();
				
				if (!TextUtils.isEmpty(text)) {
					TextView newItem = addToContainer(text);
					selectView(newItem);
				}
				
				hideEditor();
				return false;
			}
		});
		
		// Closing the keyboard discards the typed text without adding a chip.
		mOther.setOnKeyboardHiddenListener(new CustomEditText.OnKeyboardHiddenListener() {
			
			@Override
			public void onKeyboardHidden() {
				hideEditor();
			}
		});
		
		StringUtils.addEditorFilter(mOther, "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'-_. ", 0);
		
		mOtherClear = view.findViewById(R.id.clear);
		mOtherClear.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				hideEditor();
			}
		});
	}

	
	
	/**
	 * Shared by the editor action, keyboard hiding and the clear button; it restores the activator
	 * state and clears the text.
	 */
	private void hideEditor() {
		mOther.setText("");
		mOtherActivator.setVisibility(View.VISIBLE);
		mOther.setVisibility(View.GONE);
		mOtherClear.setVisibility(View.GONE);
		ViewUtils.hideKeyboard(mOther);
		onEditFinished();
	}
	
	
	/**
	 * Layout params are read only after addView, since the view is inflated with no parent and
	 * gets its FlowLayout params from the container. Height is 5% of screen height, e.g. a 1920 px
	 * screen gives 96 px.
	 */
	private TextView addToContainer(String text) {
		TextView view = (TextView)getActivity().getLayoutInflater().inflate(R.layout.view_multi_select_text, null, true);
		view.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		view.setText(text);
		view.setOnClickListener(new SafeOnClickListener() {
			
			@Override
			public void handleOnClick(View v) {
				selectView((TextView)v);
			}
		});
		
		mContainer.addView(view);
		
		
		FlowLayout.LayoutParams lp = (FlowLayout.LayoutParams)view.getLayoutParams();
		lp.height = (int)(ViewUtils.getScreenSize(getActivity()).y * 0.05F);
		view.setLayoutParams(lp);

		
		return view;
	}
	
	
	/**
	 * The previous chip is reset before the new one is highlighted, so tapping the selected chip
	 * again keeps it highlighted.
	 */
	private void selectView(TextView tv) {
		if (mSelectedView != null) {
			mSelectedView.setBackgroundResource(R.drawable.multi_add_item_bg);
		}

		mSelectedView = tv;
		mSelectedView.setBackgroundResource(R.drawable.multi_add_item_selected_bg);
		
		setValidInput(true);
	}
}
