/*
 * Two-option step where the male and female views carry the tags "0" and "1", and the selected
 * view's tag becomes the item's answer. setSelected is where the selection moves: it turns the
 * previous view back to black with radio_off and paints the new one blue with radio_on.
 */
package com.obdarex.ui.fragments.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

public class AddGenderFragment extends AddDetailsFragment{
	
	private TextView mSelected;

	public static AddGenderFragment newInstance( int itemIndex){
		
		AddGenderFragment fragment = new AddGenderFragment();
	
		Bundle args = new Bundle();
		args.putInt(ARG_ITEM_INDEX, itemIndex);		
		fragment.setArguments(args);
		
		return fragment;		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		TextView male = (TextView) view.findViewById(R.id.male);
		
		// These tag strings are what saveAnswer stores and what a saved answer is compared with.
		male.setTag("0");
		male.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		male.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				setSelected((TextView)v);				
			}
		});
		
		TextView female = (TextView) view.findViewById(R.id.female);
		female.setTag("1");
		female.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		female.setOnClickListener(new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				setSelected((TextView)v);				
			}
		});
		
		// A saved answer is shown again when the step is rebuilt; otherwise male starts selected,
		// so mSelected is non-null and saveAnswer always stores a value.
		setSelected(female.getTag().equals(getItem().getAnswer()) ? female : male);
		
		
		return view;
	}

	@Override
	protected int getLayout() {
		return R.layout.frag_add_gender;
	}

	@Override
	protected void saveAnswer() {
		
		if( null != mSelected ){
			getItem().setAnswer(mSelected.getTag().toString());
		}
	}
	
	private void setSelected(TextView selected){
		
		if( null != mSelected ){
			mSelected.setTextColor(getResources().getColor(R.color.text_black));
			mSelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.radio_off, 0, 0, 0);
		}
		
		mSelected = selected;
		if( null != mSelected ){
			mSelected.setTextColor(getResources().getColor(R.color.text_blue));
			mSelected.setCompoundDrawablesWithIntrinsicBounds(R.drawable.radio_on, 0, 0, 0);
		}
	}
}
