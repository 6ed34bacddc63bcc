/*
 * Shows a date picker dialog opened at today's date that reports the chosen date to a listener,
 * which must be set before the dialog is created. getDateString turns a millisecond timestamp into
 * "day MonthName year" text.
 */
package com.obdarex.ui.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.Calendar;
import java.util.Locale;

public class DatePickerFragment extends DialogFragment {

	private DatePickerDialog.OnDateSetListener mListener;
	
	public void setOnDateSetListener(DatePickerDialog.OnDateSetListener listener) {
		mListener = listener;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the current date as the default date in the picker
		final Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		// Calendar months are zero-based, as DatePickerDialog expects, so the value passes
		// unchanged.
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);

		// Create a new instance of DatePickerDialog and return it
		DatePickerDialog dialog = new DatePickerDialog(getActivity(), mListener, year, month, day);
		return dialog;
	}
	
	public static String getDateString(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		int year = c.get(Calendar.YEAR);
		int day = c.get(Calendar.DAY_OF_MONTH);
		// Month names are always US English, whatever the device locale; a timestamp on day 5 of
		// March gives "5 March " then the year, with no zero padding.
		String monthName = c.getDisplayName(Calendar.MONTH,Calendar.LONG,Locale.US);
		String s = day + " " + monthName + " " + year;
		return s;
	}
}
