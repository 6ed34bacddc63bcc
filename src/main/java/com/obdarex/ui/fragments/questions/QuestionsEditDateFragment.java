/*
 * Edits an age question whose stored answer is a birth date, while the screen shows the derived
 * age. Tapping the value opens a date picker. A picked date is kept only if its age lies within
 * the bounds from answer validators 3 and 4; it then becomes the answer and three new wrong ages
 * are drawn. Wrong ages come from getAnswerOptions, a range around the current age taken from
 * wrong-answer validators 3 and 4, without the true age and without ages already used. Editing one
 * wrong answer offers the same range in a list.
 */
package com.obdarex.ui.fragments.questions;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarex.api.data.AnswerValidation;
import com.obdarex.api.data.Question;
import com.obdarex.api.data.QuestionData;
import com.obdarex.api.data.QuestionsCategory;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.lorlalia.R;

import java.util.ArrayList;
import java.util.Calendar;

public class QuestionsEditDateFragment extends QuestionsEditBaseFragment {

	public QuestionsEditDateFragment(QuestionsCategory questionGroup,
			Question question, QuestionData data) {
		super(questionGroup, question, data);
	}

	public static QuestionsEditDateFragment newInstance(
			QuestionsCategory questionGroup, Question question, QuestionData data) {
		QuestionsEditDateFragment fragment = new QuestionsEditDateFragment(
				questionGroup, question, data);

		Bundle args = new Bundle();

		fragment.setArguments(args);

		return fragment;
	}

	private TextView mValue;
	/**
	 * Age from the stored date; getAnswerOptions builds its range from it, and it changes only
	 * when a new date is accepted.
	 */
	private int mAge;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_question_edit_picker,
				container, false);

		mValue = (TextView) view.findViewById(R.id.value);
		mValue.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		mValue.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View v) {
				startEditBirthday();
			}
		});

		// Slashes become dashes, so a slash-separated stored date reaches StringUtils.getAge in
		// dash form.
		String age = StringUtils.getAge(getData().getAnswer().replace("/", "-"));
		mAge = Integer.parseInt(age);
		mValue.setText(String.format(getString(R.string.x_years_old), age));

		return view;
	}

	/**
	 * The tapped view's tag holds the wrong-answer slot to overwrite with the chosen age.
	 */
	protected void onEditWrongAnswer(final View v) {
		ArrayList<Integer> options = getAnswerOptions(mAge);
		final String values[] = new String[options.size()];
		for (int i = 0; i < values.length; ++i) {
			values[i] = String.valueOf(options.get(i));
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getData().getTitle());
		builder.setItems(values, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Integer index = (Integer) v.getTag();
				setWrongAnswer(index, values[which]);
			}

		});
		builder.show();
	}

	/**
	 * Each bound strips "%" and multiplies the age by the number left as it is, so with age 30 and
	 * values "0.2" the range runs from (int)(30-6)=24 to (int)(30+6)=36.
	 */
	private ArrayList<Integer> getAnswerOptions(int age) {
		ArrayList<Integer> retVal = new ArrayList<Integer>();

		int minValue = 0;
		AnswerValidation minVal = getData().getWrongAnswerValidator(3);
		if (minVal != null) {
			String percent = minVal.getValue().replace("%", "");
			float p = Float.parseFloat(percent);
			minValue = (int) (age - (age * p));
		}

		// Without a max validator the range is just minValue, giving at most one option.
		int maxValue = minValue;
		AnswerValidation maxVal = getData().getWrongAnswerValidator(4);
		if (maxVal != null) {
			String percent = maxVal.getValue().replace("%", "");
			float p = Float.parseFloat(percent);
			maxValue = (int) (age + (age * p));
		}

		String wrongsAnswers[] = getData().getWrongAnswers();
		// Skips the true age and any age already among the wrong answers (null slots are ignored),
		// so 24..36 around 30 gives up to 12 options.
		for (int i = minValue; i <= maxValue; ++i) {

			if (i == age) {
				continue;
			}

			String valueInt = String.valueOf(i);
			boolean exists = false;
			for (int j = 0; !exists && j < wrongsAnswers.length; ++j) {
				if (wrongsAnswers[j] != null) {
					exists = wrongsAnswers[j].equals(valueInt);
				}
			}

			if (!exists) {
				retVal.add(i);
			}

		}

		return retVal;
	}

	private void startEditBirthday() {

		long time = StringUtils.parseDateString(getData().getAnswer().replace(
				"/", "-"));
		// A parsed time of 0 is taken as no usable date, so the picker opens at the current day.
		if (0 == time) {
			time = System.currentTimeMillis();
		}

		DialogFragment newFragment = new DatePickerFragment(time,
				new DatePickerDialog.OnDateSetListener() {

					@Override
					public void onDateSet(DatePicker view, int year,
							int monthOfYear, int dayOfMonth) {

						Calendar c = Calendar.getInstance();
						c.set(Calendar.YEAR, year);
						c.set(Calendar.MONTH, monthOfYear);
						c.set(Calendar.DAY_OF_MONTH, dayOfMonth);

						// Builds "year-month-day" with padded fields; the month gets +1 because
						// Calendar months start at 0.
						String dateString = new StringBuilder().append(
								c.get(Calendar.YEAR)).append("-").append(
								StringUtils.pad(c.get(Calendar.MONTH) + 1))
								.append("-")
								.append(StringUtils.pad(c.get(Calendar.DATE)))
								.toString();
						// The date is stored only after the age check, so an out-of-range age only
						// shows a toast. The earlier age text and wrong answers stay as they were.
						String age = StringUtils.getAge(dateString);
						int newAge = Integer.parseInt(age);

						// Validators 3 and 4 of the answer give the allowed age range; when one is
						// missing or empty, the bound defaults to 0 or Integer.MAX_VALUE.
						int min = 0;
						AnswerValidation minVal = getData()
								.getAnswerValidator(3);
						if (minVal != null) {
							String value = minVal.getValue();
							if (!StringUtils.isEmpty(value)) {
								min = Integer.parseInt(value);
							}
						}

						int max = Integer.MAX_VALUE;
						AnswerValidation maxVal = getData()
								.getAnswerValidator(4);
						if (maxVal != null) {
							String value = maxVal.getValue();
							if (!StringUtils.isEmpty(value)) {
								max = Integer.parseInt(value);
							}
						}

						// Both bounds are inclusive, so an age equal to min or max is accepted.
						if (newAge >= min && newAge <= max) {
							getData().setAnswer(dateString);
							mAge = newAge;
							mValue.setText(String.format(
									getString(R.string.x_years_old), age));
							// Runs after mAge is updated, because getAnswerOptions reads mAge to
							// build the new range.
							createFalseAnswers();
							QuestionsEditDateFragment.this
									.showFalseAnswers(true);
						} else {
							Toast.makeText(getActivity(),
									R.string.invalid_age, Toast.LENGTH_SHORT)
									.show();
						}
					}
				});
		newFragment.show(getFragmentManager(), "datePicker");
	}

	/**
	 * Each removal takes a random index of the shrinking list, so the three ages differ; the list
	 * needs at least three options.
	 */
	private void createFalseAnswers() {
		ArrayList<Integer> options = getAnswerOptions(mAge);
		int v1 = options.remove((int) (Math.random() * options.size()));
		int v2 = options.remove((int) (Math.random() * options.size()));
		int v3 = options.remove((int) (Math.random() * options.size()));

		setWrongAnswer(0, String.valueOf(v1));
		setWrongAnswer(1, String.valueOf(v2));
		setWrongAnswer(2, String.valueOf(v3));
	}

	/**
	 * Opens a DatePickerDialog at a given time and passes the picked date on to the listener it
	 * was given.
	 */
	public static class DatePickerFragment extends DialogFragment implements
			DatePickerDialog.OnDateSetListener {

		private long mInitialTime;
		private DatePickerDialog.OnDateSetListener mListener;

		public DatePickerFragment(long time, DatePickerDialog.OnDateSetListener listener) {
			mInitialTime = time;
			mListener = listener;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			// Use the initial time as the default date in the picker
			Calendar c = Calendar.getInstance();
			// The picker opens at the stored birth date, or at the current time when none could be
			// parsed.
			c.setTimeInMillis(mInitialTime);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// With a null listener the picked date is ignored.
			if (mListener != null) {
				mListener.onDateSet(view, year, monthOfYear, dayOfMonth);
			}
		}
	}

}
