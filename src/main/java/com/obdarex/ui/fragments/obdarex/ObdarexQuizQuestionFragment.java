/*
 * Shows one quiz question with up to four answer buttons, taking the question from its arguments.
 * Answers are laid out in shuffled order. Each button's tag stores that answer's index in the
 * question's original answers array, so a tap resolves back to the unshuffled position. A tap
 * records that index on the question and passes the question, the index and the answer text to the
 * listener registered through setOnQuestionAnsweredListener. With no listener, taps do nothing.
 * Screens 480 pixels wide or narrower get smaller question text and tighter margins.
 */
package com.obdarex.ui.fragments.obdarex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.api.data.ObdarexQuestion;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

public class ObdarexQuizQuestionFragment extends Fragment {

	private static final String ARG_QUESTION = "question";
	private OnQuestionAnsweredListener mListener;
	private ObdarexQuestion mQuestion;

	public static ObdarexQuizQuestionFragment newInstance(ObdarexQuestion q) {
		ObdarexQuizQuestionFragment fragment = new ObdarexQuizQuestionFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_QUESTION, q);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_obdarex_quiz_question, container, false);

		// Arguments must have been set by newInstance, because the question is read back here
		// without a check.
		mQuestion = getArguments().getParcelable(ARG_QUESTION);

		TextView question = (TextView) view.findViewById(R.id.question);
		question.setText(mQuestion.getQuestion());
		question.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));

		ArrayList<String> answers = mQuestion.getShuffledAnswers();
		// There are four fixed slots. When there are fewer answers, the extra slots get no text,
		// tag or listener. Answers beyond the fourth are not shown.
		int[] answerViewsIds = new int[]{R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4};
		for (int i = 0; i < answerViewsIds.length; i++) {
			View answerView = view.findViewById(answerViewsIds[i]);

			if (i < answers.size()) {
				String answer = answers.get(i);

				// The tag maps this shuffled position back to the answer's position in
				// getAnswers(), and the click handler relies on it.
				answerView.setTag(mQuestion.getAnswerIndex(answer));
				answerView.setOnClickListener(new SafeOnClickListener() {

					@Override
					public void handleOnClick(View v) {
						if (mListener != null) {
							Integer index = (Integer) v.getTag();
							// The chosen index is stored on the question before the listener runs,
							// so the listener receives a question that already has its user answer
							// set.
							mQuestion.setUserAnswerIndex(index);
							mListener.onQuestionAnswered(mQuestion, index, mQuestion.getAnswers()[index]);
						}
					}
				});

				View bottomDiv = answerView.findViewById(R.id.bottom_div);
				// Only the fourth slot shows its bottom divider, and only when a fourth answer
				// exists.
				if (i == answerViewsIds.length - 1) {
					bottomDiv.setVisibility(View.VISIBLE);
				}

				TextView answerText = (TextView) answerView.findViewById(R.id.answer);
				answerText.setText(answer);
				answerText.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
			}

		}

		if (ViewUtils.getScreenSize(getActivity()).x <= 480) {
			//Smaller question container
			question.setTextSize(TypedValue.COMPLEX_UNIT_PX, question.getTextSize() * 0.9f);
			//Smaller answers button
			View answerContainer = view.findViewById(R.id.answers_container);
			LinearLayout.LayoutParams continaerLP = (LinearLayout.LayoutParams) answerContainer.getLayoutParams();
			// Text shrinks to 90%, so 40 px becomes 36 px. The answer container's top margin drops
			// to 75%, so 40 px becomes 30 px. The question's margin is replaced outright with
			// 20dp.
			continaerLP.topMargin = (int) (0.75f * continaerLP.topMargin);
			answerContainer.setLayoutParams(continaerLP);

			LinearLayout.LayoutParams questionLP = (LinearLayout.LayoutParams) question.getLayoutParams();
			questionLP.topMargin = ViewUtils.dipToPixels(getActivity(), 20);
			question.setLayoutParams(questionLP);
		}

		return view;
	}

	public void setOnQuestionAnsweredListener(OnQuestionAnsweredListener listener) {
		mListener = listener;
	}

	public interface OnQuestionAnsweredListener {
		void onQuestionAnswered(ObdarexQuestion q, int index, String answer);
	}
}
