/*
 * Edits an answer chosen from a named global list of strings. The list name comes from the first
 * answer validator; when the cached list is empty, the base class loads it and onPrepareValuesDone
 * rebuilds the dialog. Choosing an item stores the answer, shows it, and replaces the three wrong
 * answers with a shuffled pick of the other values. Wrong answers stay hidden until an answer
 * exists. Editing one wrong answer offers values that are neither the answer nor an existing wrong
 * answer.
 */
package com.obdarex.ui.fragments.questions;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.api.data.AnswerValidation;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.data.Question;
import com.obdarex.api.data.QuestionData;
import com.obdarex.api.data.QuestionsCategory;
import com.obdarex.api.methods.GetGlobals;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

import java.util.ArrayList;
import java.util.Collections;

public class QuestionsEditPickerFragment extends QuestionsEditBaseFragment {

	public QuestionsEditPickerFragment(QuestionsCategory questionGroup,
			Question question, QuestionData data) {
		super(questionGroup, question, data);
	}

	public static QuestionsEditPickerFragment newInstance(
			QuestionsCategory questionGroup, Question question, QuestionData data) {
		QuestionsEditPickerFragment fragment = new QuestionsEditPickerFragment(
				questionGroup, question, data);

		Bundle args = new Bundle();

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Holds the possible answers; the picker dialog, updateWrongAnswers and onEditWrongAnswer all
	 * index into it.
	 */
	private ArrayList<GlobalString> mAnswerValues;
	private TextView mValue;
	private Dialog mDialog;
	private String mDialogTitle;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_question_edit_picker,
				container, false);

		mValue = (TextView) view.findViewById(R.id.value);
		mValue.setText(getData().getAnswer());
		mValue.setHint(getData().getHint());
		mValue.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
		mValue.setOnClickListener(new SafeOnClickListener() {

			@Override
			public void handleOnClick(View v) {
				showDialog();
			}
		});

		return view;
	}

	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Only the first ";" token of the validator value names the list here.
		AnswerValidation av = getData().getAnswerValidator(0);
		String gloablListValues[] = av.getValue().split(";");
		String globalList = gloablListValues[0];
		mAnswerValues = Globals.getInstance().getList(globalList);

		// Loading is asynchronous through prepareValues; on a cache hit, onPrepareValuesDone runs
		// with null and does nothing.
		if (mAnswerValues == null || mAnswerValues.isEmpty()) {
			// load the possible answers
			prepareValues(globalList);
		} else {
			onPrepareValuesDone(view, null);
		}

		if (TextUtils.isEmpty(getAnswer())) {
			this.showFalseAnswers(false);
		}

		mDialogTitle = getData().getTitle();
		// createDialog returns null while the list is still missing, and showDialog then does
		// nothing until loading sets a dialog.
		mDialog = createDialog(mAnswerValues, mDialogTitle);
	}

	protected void onPrepareValuesDone(View view, GetGlobals.GlobalsStringsResult result) {
		if (result != null) {
			// update answer list
			mAnswerValues = result.mStrings;

			mDialog = createDialog(mAnswerValues, mDialogTitle);
		}

	}

	protected void onEditWrongAnswer(final View v) {
		String wrongsAnswers[] = getData().getWrongAnswers();
		final ArrayList<String> possibleValues = new ArrayList<String>();
		// A value is offered only if it differs, ignoring case, from the first three wrong answers
		// and from the correct answer.
		for (int i = 0; i < mAnswerValues.size(); ++i) {
			String value = mAnswerValues.get(i).getValue();
			boolean exists = false;
			for (int j = 0; !exists && j < 3; ++j) {
				exists = value.equalsIgnoreCase(wrongsAnswers[j]);
			}

			if (!exists && !value.equalsIgnoreCase(getData().getAnswer())) {
				possibleValues.add(value);
			}
		}

		String items[] = new String[possibleValues.size()];
		possibleValues.toArray(items);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(mDialogTitle);
		builder.setItems(items, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Integer index = (Integer) v.getTag();
				String answer = possibleValues.get(which).toString();
				// The choice is written to the data first, and setWrongAnswer then updates the
				// slot from the tapped view's tag.
				getData().setWrongAnswer(index, answer);

				setWrongAnswer(index, answer);
			}

		});
		builder.show();
	}

	/**
	 * Unlike onViewCreated, this uses the whole validator value as the list name, without
	 * splitting on ";".
	 */
	protected void initDialog() {
		AnswerValidation av = getData().getAnswerValidator(0);
		String globalList = av.getValue();
		mAnswerValues = Globals.getInstance().getList(globalList);
		mDialogTitle = getData().getTitle();
		mDialog = createDialog(mAnswerValues, mDialogTitle);
	}

	protected void showDialog() {
		if (mDialog != null) {
			mDialog.show();
		}
	}

	private Dialog createDialog(ArrayList<GlobalString> values, String title) {
		Dialog retVal = null;

		if (values != null) {

			// Items keep the order of values, and every call here passes mAnswerValues, so the
			// click's index `which` picks the matching entry.
			final String items[] = new String[values.size()];
			for (int i = 0; i < values.size(); i++) {
				items[i] = values.get(i).getValue();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(title);
			builder.setItems(items, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// set answer
					String answer = mAnswerValues.get(which).toString();
					getData().setAnswer(answer);
					mValue.setText(answer);

					// replace wrong answers
					updateWrongAnswers();
					QuestionsEditPickerFragment.this.showFalseAnswers(true);
				}
			});
			retVal = builder.create();
		}

		return retVal;
	}

	private void updateWrongAnswers() {
		String answer = mValue.getText().toString();
		ArrayList<GlobalString> all = new ArrayList<GlobalString>();
		for (int i = 0; i < mAnswerValues.size(); ++i) {
			GlobalString a = mAnswerValues.get(i);
			if (!answer.equalsIgnoreCase(a.getValue())) {
				all.add(a);
			}
		}

		// After the answer is left out the rest is shuffled and the first three are taken, so the
		// list needs at least four values.
		Collections.shuffle(all);

		for (int i = 0; i < 3; ++i) {
			setWrongAnswer(i, all.get(i).getValue());
		}
	}
}
