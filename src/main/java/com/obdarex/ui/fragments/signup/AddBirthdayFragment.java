/*
 * Lets the user pick a birth date for one registration item and stores it as a "year-month-day"
 * answer string. The date lives in mSelectedDate as epoch millis: it starts at the current time,
 * is replaced by the item's saved answer or else its first default value, and is updated by the
 * DatePickerFragment callback. Input counts as valid only once the edit shows text, after a saved
 * answer is loaded or a date is picked, because a default only sets the hint. saveAnswer turns
 * mSelectedDate back into the padded string.
 */
package com.obdarex.ui.fragments.signup;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.api.methods.user.UserInit;
import com.obdarex.ui.fragments.DatePickerFragment;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

import java.util.Calendar;

public class AddBirthdayFragment extends AddDetailsFragment{

	private TextView mEdit;
	private long mSelectedDate;
	
	public static AddBirthdayFragment newInstance(int itemIndex){
		AddBirthdayFragment fragment = new AddBirthdayFragment();
		
		Bundle args = new Bundle();
		args.putInt(ARG_ITEM_INDEX, itemIndex);		
		fragment.setArguments(args);		
		return fragment;		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Fallback used when the item has neither an answer nor a default value.
		mSelectedDate = System.currentTimeMillis();		
		initEdit(view);
		
		// A hint is not text, so a default value alone leaves the step invalid until a date is
		// picked.
		setValidInput(mEdit.getText().length() > 0);
		
		((App)getActivity().getApplication()).trackScreen("SignUpBirthday");
		
		return view;
	}

	protected int getLayout() {
		return R.layout.frag_add_birthdate;
	}

	protected void saveAnswer() {
		
		try{
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(mSelectedDate);
			
			int year  = c.get(Calendar.YEAR);
			
			// Calendar.MONTH counts from zero, so one is added for the stored string.
			int month = 1 + c.get(Calendar.MONTH);			
			String monthString =  String.valueOf(month);
			// Example: 5 March 2001 gives month 3 and day 5, padded to "03" and "05", so the
			// answer is "2001-03-05".
			if( month < 10 ){
				monthString = "0" + monthString;
			}
			
			int day = c.get(Calendar.DAY_OF_MONTH);			
			String dayString = String.valueOf(day);
			if( day < 10 ){
				dayString = "0" + dayString;
			}
			
			getItem().setAnswer( new StringBuilder().append(year).append( "-" ).append(monthString).append("-").append(dayString).toString() );
		}catch( Exception e){
			Logger.l(e);
		}
			
	}
	
	private void initEdit(View view){
		
		final UserInit.UserInitResponse.RegisterationItem item = getItem();
		
		mEdit = (TextView) view.findViewById(R.id.edit);
		mEdit.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		mEdit.setOnClickListener(new SafeOnClickListener() {
			
			public void handleOnClick(View v) {
				
				DatePickerFragment newFragment =  new DatePickerFragment();
				newFragment.setOnDateSetListener(new DatePickerDialog.OnDateSetListener() {
					
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						
						// The calendar keeps the current time of day; only year, month and day are
						// replaced.
						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
						
						mSelectedDate = c.getTimeInMillis();
						
						mEdit.setText(DatePickerFragment.getDateString(mSelectedDate) );
						
						setValidInput(true);
					}
				});		
				newFragment.show(getChildFragmentManager(), "datePicker");				
			}
		});
		
		if( !TextUtils.isEmpty(item.getAnswer()) ){
			
			mSelectedDate = parseDefault(item.getAnswer());
			mEdit.setText(DatePickerFragment.getDateString(mSelectedDate) );
			
		}else if (null != item.getDefaultValues() && item.getDefaultValues().length > 0) {
			
			mSelectedDate = parseDefault(item.getDefaultValues()[0]);
			mEdit.setHint(DatePickerFragment.getDateString(mSelectedDate));
		}
	}
	
	/**
	 * Expects "year-month-day": "1990-07-15" sets YEAR 1990, MONTH 6 and DAY_OF_MONTH 15. Any
	 * other token count or a non-numeric token falls back to the current time.
	 */
	private long parseDefault(String value){
		
		String[] tokens = value.split("-");
		
		if( 3 == tokens.length ){		
			try{
				Calendar c = Calendar.getInstance();
				c.set(Calendar.YEAR, Integer.parseInt(tokens[0]));
				c.set(Calendar.MONTH, Integer.parseInt(tokens[1])-1);
				c.set(Calendar.DAY_OF_MONTH, Integer.parseInt(tokens[2]));
				return c.getTimeInMillis();
			}catch( NumberFormatException e ){
				Logger.l(e);
			}
		}
		return System.currentTimeMillis();		
	}
}
