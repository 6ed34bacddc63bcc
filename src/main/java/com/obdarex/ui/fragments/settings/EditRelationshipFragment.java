/*
 * Shows the "relationship_status" entries from Globals as a tappable list and reports the chosen
 * entry's id back through a listener. onCreateView inflates the layout and builds one row per
 * GlobalString, tagging each row with its string so the choice can be read back later. Tapping a
 * row moves the blue text and check drawable to it, then 300 ms later calls onBackPressed, which
 * hands the tagged string's mId to the listener. The listener has to be set before a tap for the
 * id to be delivered.
 */
package com.obdarex.ui.fragments.settings;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.api.data.GlobalString;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public class EditRelationshipFragment extends BaseEditFragment{

	public interface OnEditRelationshipDoneListener{
		
		public void onEditRelationshipDone(int relationshipId);
	}
	
	private static final String ARG_RELATIONSHIP = "relationship";
	
	
	private OnEditRelationshipDoneListener mListener;
	private TextView mSelectedView;
	/**
	 * Created in onCreateView and used only to delay the report after a tap.
	 */
	private Handler mHandler;
	
	public static EditRelationshipFragment newInstance(int relationshipId){
		
		EditRelationshipFragment fragment = new EditRelationshipFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_RELATIONSHIP, relationshipId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.frag_settings_editor_relationship, container, false);	
		mHandler = new Handler();	
		inflateList(view,inflater);		
		return view;
	}	
	
	@Override
	public boolean onBackPressed() {
		
		if( null != mListener && null != mSelectedView){
			GlobalString gs = (GlobalString) mSelectedView.getTag();
			mListener.onEditRelationshipDone(gs.mId);
		}
		return true;
	}
	
	public void setOnEditRelationshipDoneListener(OnEditRelationshipDoneListener listener){
		
		mListener = listener;
	}

	@Override
	public void onEditReady() {}
	
	private void inflateList(View view,LayoutInflater inflater){
		
		Bundle args = getArguments();
		// The id passed to newInstance, used below to mark the current row as already selected.
		int selectedId = args.getInt(ARG_RELATIONSHIP);
		
		ViewGroup container = (ViewGroup) view.findViewById(R.id.container);
				
		ArrayList<GlobalString> strings = Globals.getInstance().getList("relationship_status");
		
		// A missing or empty list leaves the container empty, so no row can be selected.
		if( null == strings || strings.isEmpty() ){
			return;
		}
		for( GlobalString gs : strings ){
			
			TextView text = (TextView) inflater.inflate(R.layout.list_view_settings_relationship, null, true);			
			text.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewUtils.dipToPixels(getActivity(), 50)));
			text.setText(gs.getValue());
			text.setTag(gs);
			
			text.setOnClickListener(new SafeOnClickListener() {
				
				public void handleOnClick(View v) {
					
					if( null != mSelectedView){
						mSelectedView.setTextColor(getResources().getColor(R.color.text_black));
						mSelectedView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					}
					
					mSelectedView = (TextView) v;
					mSelectedView.setTextColor(getResources().getColor(R.color.text_blue));
					mSelectedView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v, 0);
					
					// The delay lets the new highlight be seen before the choice is reported.
					mHandler.postDelayed(new Runnable() {
						
						public void run() {
							onBackPressed();
						}
					}, 300);
				}
			});
			
			// The matching row starts as mSelectedView, so going back without a tap reports the
			// original id again.
			if( selectedId == gs.getId()){
				mSelectedView = text;
				mSelectedView.setTextColor(getResources().getColor(R.color.text_blue));
				mSelectedView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.v, 0);				
			}
			container.addView(text);
			// A divider follows each row, the last one included.
			inflater.inflate(R.layout.list_div, container);
		}
		
	}


}
