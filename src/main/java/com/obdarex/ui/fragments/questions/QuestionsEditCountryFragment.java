/*
 * Edits a country answer together with a state answer, both kept in one stored string of the form
 * "country;state;". getAnswer, getStateAnswer, getHint and getStateHint split that string (or the
 * hint) on ";", and setAnswer joins them again. The state box is shown only while the country text
 * equals "united states" in any case, and it is emptied whenever it is hidden. The state list is
 * looked up by a name taken from the first answer validator. preSave checks the state against that
 * list for the US, and checks the three wrong-answer editors for any other country.
 */
package com.obdarex.ui.fragments.questions;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdarex.Globals;
import com.obdarex.api.data.AnswerValidation;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.data.Question;
import com.obdarex.api.data.QuestionData;
import com.obdarex.api.data.QuestionsCategory;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public class QuestionsEditCountryFragment extends QuestionsEditAutoCompleteFragment {

	public QuestionsEditCountryFragment(QuestionsCategory questionGroup,
			Question question, QuestionData data) {
		super(questionGroup, question, data, false);
	}

	public static QuestionsEditCountryFragment newInstance(
			QuestionsCategory questionGroup, Question question, QuestionData data) {
		QuestionsEditCountryFragment fragment = new QuestionsEditCountryFragment(
				questionGroup, question, data);

		Bundle args = new Bundle();
		
		fragment.setArguments(args);

		return fragment;
	}

	private CustomEditText mState;
	private ArrayList<GlobalString> mStates;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		// init list for auto completion
		AnswerValidation av = getData().getAnswerValidator(0);
		// The validator value is split on ";" and its second token names the global state list, so
		// a value "a;b" looks the states up under "b".
		String gloablListValues[] = av.getValue().split(";");
		String globalList = gloablListValues[1];
		mStates = Globals.getInstance().getList(globalList);

		mState = initEditor(view, R.id.value_container_2, getStateAnswer(),
				getStateHint());
		mState.setAdapter(createStringsAdapter(mStates));
		// With no stored state the box starts hidden; only onAnswerChanged shows it again, when
		// the country matches.
		if (StringUtils.isEmpty(getStateAnswer())) {
			((View) mState.getParent()).setVisibility(View.GONE);
		}
		View clear = ((View) mState.getParent()).findViewById(R.id.clear);
		// Here v is the clear button itself, so the click hides the button and empties the state
		// text.
		clear.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View v) {
				// clear the text should make the editbox disappeared
				v.setVisibility(View.GONE);
				mState.setText("");
			}
		});

		return view;
	}

	@Override
	protected int getLayout() {
		return R.layout.frag_question_edit_country;
	}

	protected boolean allowFreeText() {
		return false;
	}

	/**
	 * Keeps only the country token, e.g. "Canada;;" gives "Canada"; a null or empty answer is
	 * returned unchanged.
	 */
	protected String getAnswer() {
		String retVal = getData().getAnswer();
		if (!StringUtils.isEmpty(retVal)) {
			String tokens[] = retVal.split(";");
			retVal = tokens[0];
		}
		return retVal;
	}

	protected void setAnswer(String answer) {
		// Joins the country with the current state text, e.g. "Canada" and an empty state give
		// "Canada;;".
		getData().setAnswer(answer + ";" + mState.getText().toString() + ";");

		// if no answer, disappear state editbox
		if (TextUtils.isEmpty(answer)) {
			((View) mState.getParent()).setVisibility(View.GONE);
			mState.setText("");
		}
	}

	/**
	 * Expects a hint of the form "countryHint;stateHint" and returns the part before the first
	 * ";".
	 */
	protected String getHint() {
		String retVal = getData().getHint();
		if (!StringUtils.isEmpty(retVal)) {
			String tokens[] = retVal.split(";");
			retVal = tokens[0];
		}
		return retVal;
	}

	/**
	 * String.split drops trailing empty strings, so "Canada;;" yields only ["Canada"] and the
	 * state falls back to "".
	 */
	private String getStateAnswer() {
		String retVal = getData().getAnswer();
		if (!StringUtils.isEmpty(retVal)) {
			String tokens[] = retVal.split(";");
			if (tokens.length > 1) {
				retVal = tokens[1];
			} else {
				retVal = "";
			}
		}
		return retVal;
	}

	/**
	 * Uses the second hint token; a null or empty hint is returned as it is.
	 */
	private String getStateHint() {
		String retVal = getData().getHint();
		if (!StringUtils.isEmpty(retVal)) {
			String tokens[] = retVal.split(";");
			retVal = tokens[1];
		}
		return retVal;
	}

	protected void onAnswerChanged(CustomEditText edit) {
		super.onAnswerChanged(edit);

		// A non-US country hides the state box and empties it, so a stale state is not saved with
		// the next setAnswer.
		String country = edit.getText().toString();
		if (isUSA(country)) {
			((View) mState.getParent()).setVisibility(View.VISIBLE);
		} else {
			((View) mState.getParent()).setVisibility(View.GONE);
			mState.setText("");
		}
	}

	protected boolean preSave() {
		boolean retVal = super.preSave();
		if (retVal) {
			// tokens[0] is the country part of the stored "country;state;" answer.
			String tokens[] = getData().getAnswer().split(";");
			if (!isUSA(tokens[0])) {
				// For a non-US country, each of the three wrong-answer editors must hold an entry
				// from the country list, and the first failing editor is marked.
				for (int i = 0; i < 3; ++i) {
					CustomEditText v = getFalseEditor(i);
					String value = v.getText().toString();
					if (!isValidAnswer(v, value)) {
						markEditError(v, true);
						return false;
					}
				}
			} else {

				// For the US, the stored state must match an entry of mStates ignoring case; a
				// missing or unknown state marks the state editor and blocks saving.
				boolean found = false;
				if (tokens.length > 1
						&& !StringUtils.isEmpty(tokens[1])) {
					String state = tokens[1];
					for (int i = 0; !found && i < mStates.size(); i++) {
						found = mStates.get(i).toString()
								.equalsIgnoreCase(state);
					}

					if (found) {
						return true;
					}
				}

				markEditError(mState, true);
				return false;
			}
		}
		return retVal;
	}

	@Override
	protected boolean isValidAnswer(CustomEditText v, String answer) {
		// The state box only has to be non-empty before the lookup, while other editors use the
		// base rule; then the text must match, ignoring case, an entry of mStates or of
		// getAnswers() respectively.
		boolean retVal = v == mState ? !answer.isEmpty() : super.isValidAnswer(v, answer);
		if (retVal) {
			boolean found = false;
			ArrayList<GlobalString> possibleAnswers = v == mState ? mStates : getAnswers();
			for (int i = 0; !found && i < possibleAnswers.size(); i++) {
				found = answer.equalsIgnoreCase(possibleAnswers.get(i)
						.toString());
			}

			if (!found) {
				retVal = false;
			}
		}

		return retVal;
	}

	/**
	 * The text is compared as it is, without trimming, so " United States" does not count.
	 */
	private boolean isUSA(String country) {
		return country.equalsIgnoreCase("united states");
	}
}
