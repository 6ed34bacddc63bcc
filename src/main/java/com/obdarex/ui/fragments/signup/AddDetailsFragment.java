/*
 * Base for sign-up steps that each edit one registration item, picked by ARG_ITEM_INDEX from the
 * "init_response" object held by App. Subclasses supply the layout and saveAnswer; the base
 * inflates that layout, resolves the item and puts its question in the title. It also gives
 * subclasses helpers to report input validity, ask the host to scroll for the keyboard and build
 * dropdown adapters. Hosts wire the listeners and the edit-mode checker through setters; any of
 * them may be left unset, and calls to an unset one are skipped.
 */
package com.obdarex.ui.fragments.signup;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.methods.user.UserInit;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.SplashActivity;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public abstract class AddDetailsFragment extends BaseFragment{

	protected static final String ARG_ITEM_INDEX = "item_index";
	
	private SignUpFragment.EditModeStatusChecker mEditModeStatusChecker;
	private UserInit.UserInitResponse.RegisterationItem mItem;

	private OnEditModeScrollListener mOnEditModeScrollListener;
	private OnValidInputListener mOnValidInputListener;
	

	public interface OnEditModeScrollListener{		
		public void scrollEditArea( int yDelta );
	}
	
	public interface OnValidInputListener{
		
		public void onInputValidChange(boolean valid);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(getLayout(), container, false);
		
		int itemIndex = getArguments().getInt(ARG_ITEM_INDEX);
		
		UserInit.UserInitResponse initResponse = (UserInit.UserInitResponse) ((App)view.getContext().getApplicationContext()).getObject("init_response");
		// Without an init response mItem stays null and the title is left unset, so getItem
		// returns null to the subclass.
		if( null != initResponse){
			mItem = initResponse.getRegisterationItems().get(itemIndex);
			
			// A null item restarts the app at SplashActivity with the task cleared and no
			// transition animation.
			if( null == mItem){
				Intent intent = new Intent(getActivity(), SplashActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				
				startActivity(intent);
				getActivity().finish();
				getActivity().overridePendingTransition(0, 0);
				return view;
			}
			TextView title = (TextView) view.findViewById(R.id.title);
			title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BOLD));
			title.setText(mItem.getQuestion());
		}
		return view;
	}

	
	protected abstract int getLayout();
	
	protected abstract void saveAnswer();

	public void setOnEditModeScrollListener( OnEditModeScrollListener listener ){
		mOnEditModeScrollListener = listener;
	}

	public void setOnValidInputListener(OnValidInputListener listener){
		mOnValidInputListener = listener;
	}
	
	public void setEditModeStatusChecker( SignUpFragment.EditModeStatusChecker editModeStatusChecker){
		mEditModeStatusChecker = editModeStatusChecker;
	}
	
	protected boolean isOnEditMode(){
		// Returns false when no checker has been set.
		return (null != mEditModeStatusChecker) ? mEditModeStatusChecker.isOnEditMode() : false;
	}
	
	protected UserInit.UserInitResponse.RegisterationItem getItem(){
		return mItem;
	}
	
	protected void setValidInput(boolean valid){
		if( null != mOnValidInputListener ){
			mOnValidInputListener.onInputValidChange(valid);
		}
	}
	
	protected void onEditStart(){
		Logger.l("onEditStart");
		if( null != mOnEditModeScrollListener ){
			// Negative delta for the start; onEditFinished sends the same amount positive, so a
			// start and finish pair cancel out.
			final int screenYDelta = 0 - getKeyboardScrollSize();
			mOnEditModeScrollListener.scrollEditArea(screenYDelta);
		}
	}
	
	protected void onEditFinished(){
		Logger.l("onEditFinished");
		
		// Moves focus to the activity's edit_focus view before scrolling back.
		getActivity().findViewById(R.id.edit_focus).requestFocus();
		
		if( null != mOnEditModeScrollListener ){
			final int screenYDelta =  getKeyboardScrollSize();
			mOnEditModeScrollListener.scrollEditArea(screenYDelta);
		}
	}
	
	protected ArrayAdapter<GlobalString> createStringsAdapter(ArrayList<GlobalString> strings ){
		
		GlobalString[] array = new GlobalString[strings.size()];
		strings.toArray(array);
		return new ArrayAdapter<GlobalString>(getActivity(), android.R.layout.simple_dropdown_item_1line, array );
	}
	
	/**
	 * Posts to the UI thread so it can be called from any thread; skipped when the fragment has no
	 * activity.
	 */
	protected void updateAdapter(final CustomEditText edit,final ArrayList<GlobalString> strings){
		if( null != getActivity() ){
			getActivity().runOnUiThread(new Runnable() {				
				public void run() {
					edit.setAdapter(createStringsAdapter(strings));
				}
			});
		}
	}
	
	/**
	 * On API levels above GINGERBREAD_MR1 this is 0.43 × 0.9 = 0.387 of the screen height, for
	 * example 1920 px gives 743; on older levels it is 0 and no scroll happens.
	 */
	private int getKeyboardScrollSize(){
		
		int ret = 0;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			
			int screenSize = ViewUtils.getScreenSize(getActivity()).y;
			ret = (int) (screenSize * 0.43F * 0.9F);
		}
		return ret;
	}
	
	/**
	 * True only when every character of edit appears in validChars; an empty edit returns true.
	 */
	private boolean isValidInput( String edit , String validChars){
		boolean ret = false;
		for( int i  = 0; i < edit.length(); i++){
			
			char c = edit.charAt(i);
			boolean foundChar = false;
			
			for( int j = 0; !foundChar && j < validChars.length(); j++ ){
				foundChar =  (validChars.charAt(j) == c);
			}
			
			if( !foundChar ){
				return ret;
			}
		}
		return true;
	}

}
