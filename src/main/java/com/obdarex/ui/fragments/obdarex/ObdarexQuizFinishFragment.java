/*
 * Shows the end-of-quiz results for one card that is passed in through the fragment arguments.
 * onCreateView reads the card and scales the ribbon image to the screen width while keeping the
 * drawable's aspect ratio. It then fills in the first name and the hit count, and initAnswers adds
 * one row per question. Each row shows that question's correct answer, with a tick when the user's
 * chosen index equals the correct index and a cross otherwise. Screens 480 pixels wide or narrower
 * get smaller top margins on the ribbon and answer containers.
 */
package com.obdarex.ui.fragments.obdarex;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.api.data.ObdarexQuestion;
import com.obdarex.api.data.PackCard;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

public class ObdarexQuizFinishFragment extends Fragment {

	private View.OnClickListener mViewProfileClickListener;
	private PackCard mCard;

	private static final String ARG_CARD = "card";

	/**
	 * The card travels in the arguments bundle, so it is kept when the system recreates the
	 * fragment. onCreateView reads it back unconditionally, so the fragment has to be built
	 * through this factory; otherwise getArguments() is null.
	 */
	public static ObdarexQuizFinishFragment newInstance(PackCard card) {
		ObdarexQuizFinishFragment fragment = new ObdarexQuizFinishFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_CARD, card);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.frag_obdarex_quiz_finish, container, false);
		mCard = getArguments().getParcelable(ARG_CARD);

		ImageView ribbon = (ImageView) view.findViewById(R.id.ribbon);
		FrameLayout.LayoutParams ribbonLP = (FrameLayout.LayoutParams) ribbon.getLayoutParams();
		BitmapDrawable resultsRibbom = (BitmapDrawable) getActivity().getResources().getDrawable(R.drawable.results_ribbon);
		float rrWidth = resultsRibbom.getBitmap().getWidth();
		float rrHeight = resultsRibbom.getBitmap().getHeight();
		// The ribbon is the screen width minus 60dp, and its height follows the bitmap's
		// height-to-width ratio. Example: a 1080 px screen at density 3 gives 1080 - 180 = 900 px
		// wide, and a 600x200 bitmap then gives a height of 900 * (200/600) = 300 px.
		ribbonLP.width = ViewUtils.getScreenSize(getActivity()).x - ViewUtils.dipToPixels(getActivity(), 60);
		ribbonLP.height = (int) (ribbonLP.width * (rrHeight / rrWidth));

		ribbon.setLayoutParams(ribbonLP);

		TextView xIs = (TextView) view.findViewById(R.id.x_is);
		xIs.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));
		xIs.setText(String.format(getString(R.string.card_finish_x_is), mCard.getFirstName()));

		int hitsCount = mCard.getCorrectAnswersCount();

		TextView hits = (TextView) view.findViewById(R.id.you_have_x_hits);
		hits.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));
		// Exactly one hit uses the singular string. In both strings the literal "X" placeholder is
		// replaced by plain text substitution rather than by format.
		if (1 == hitsCount) {
			hits.setText(getString(R.string.you_have_x_hit).replace("X", "1"));
		} else {
			hits.setText(getString(R.string.you_have_x_hits).replace("X", String.valueOf(hitsCount)));
		}

		FrameLayout.LayoutParams textLP = (FrameLayout.LayoutParams) hits.getLayoutParams();
		// The hit text sits 10% of the ribbon height below its top edge, for example 30 px for a
		// 300 px ribbon. This needs the ribbon height worked out above.
		textLP.topMargin = (int) (ribbonLP.height * 0.1f);
		hits.setLayoutParams(textLP);

		initAnswers(view);

		// The width is compared in pixels as returned by ViewUtils. On a 480 px wide screen this
		// branch runs.
		if (ViewUtils.getScreenSize(getActivity()).x <= 480) {
			//Smaller results ribbon
			View ribbonContainer = view.findViewById(R.id.ribbon_container);
			LinearLayout.LayoutParams continaerLP = (LinearLayout.LayoutParams) ribbonContainer.getLayoutParams();
			continaerLP.topMargin = ViewUtils.dipToPixels(getActivity(), 30);
			ribbonContainer.setLayoutParams(continaerLP);

			View answerContainer = view.findViewById(R.id.answers_container);
			LinearLayout.LayoutParams answerContainerLP = (LinearLayout.LayoutParams) answerContainer.getLayoutParams();
			answerContainerLP.topMargin = ViewUtils.dipToPixels(getActivity(), 20);
			answerContainer.setLayoutParams(answerContainerLP);
		}

		((App) getActivity().getApplication()).trackScreen("CardResults");

		return view;
	}

	public void setOnProfileClickListener(View.OnClickListener listener) {
		mViewProfileClickListener = listener;
	}

	private void initAnswers(View view) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup answers = (ViewGroup) view.findViewById(R.id.answers);

		// Rows are added in question order, and each row's tag holds its question index.
		for (int i = 0; i < mCard.getQuestions().length; i++) {
			ObdarexQuestion q = mCard.getQuestions()[i];

			// With a null parent, the layout_ attributes on the row's XML root are not applied
			// when inflating, and the row gets the container's defaults when it is added.
			View answerView = inflater.inflate(R.layout.list_item_answer_result, null);
			answerView.setTag(i);

			View bottomDiv = answerView.findViewById(R.id.bottom_div);
			// Only the last row shows its bottom divider.
			if (i == mCard.getQuestions().length - 1) {
				bottomDiv.setVisibility(View.VISIBLE);
			}

			TextView answerText = (TextView) answerView.findViewById(R.id.answer);
			answerText.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
			answerText.setGravity(Gravity.LEFT);
			answerText.setText(buildAnswerResultString(q));

			ImageView answerIcon = (ImageView) answerView.findViewById(R.id.answer_icon);
			if (q.getAnswerIndex() == q.getUserAnswerIndex()) {
				answerIcon.setImageResource(R.drawable.v_results);
			} else {
				answerIcon.setImageResource(R.drawable.x_results);
			}

			answers.addView(answerView);
		}
	}

	/**
	 * The text is always the correct answer, not the user's choice. Type 5 answers are wrapped in
	 * the "years old" format.
	 */
	private String buildAnswerResultString(ObdarexQuestion q) {
		// Type 5 answers are ages
		return (q.getType() == 5)
				? String.format(getString(R.string.x_years_old), q.getAnswers()[q.getAnswerIndex()])
				: q.getAnswers()[q.getAnswerIndex()];
	}
}
