/*
 * Shows the user's own questions as an expandable list grouped by category and routes a tapped
 * question to the editor that matches its answer type. Loading starts when the view is created,
 * through GetMyQuestions. Its result builds the adapter and also stores how many questions already
 * have an answer. A child tap fetches that question's data through GetQuestionData, and the answer
 * input type then picks the editor fragment. When an editor hands a QuestionEditResult back on
 * resume, the answered flag is updated in place and a challenge share may be started.
 */
package com.obdarex.ui.fragments.questions;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.APIMethod.APIMethodListener;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.data.Question;
import com.obdarex.api.data.QuestionData;
import com.obdarex.api.data.QuestionsCategory;
import com.obdarex.api.methods.user.GetMyQuestions;
import com.obdarex.api.methods.user.GetQuestionData;
import com.obdarex.ui.BaseActivity;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.fragments.questions.QuestionsEditBaseFragment.QuestionEditResult;
import com.obdarex.ui.views.AnimatedExpandableListView;
import com.obdarex.ui.views.AnimatedExpandableListView.AnimatedExpandableListAdapter;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;

import java.util.ArrayList;

import org.json.JSONObject;

public class QuestionsFragment extends BaseFragment {

	/**
	 * Remains an AnimatedExpandableListView whose adapter is set only after the question list has
	 * loaded.
	 */
	private AnimatedExpandableListView mList;
	private QuestionsListAdatper mAdapter;
	/**
	 * Holds the pending load request so it can be cancelled when the fragment is hidden; the
	 * successful callback does not clear it.
	 */
	private GetMyQuestions mGetMyQuestions;
	
	public static QuestionsFragment newInstance() {
		QuestionsFragment fragment = new QuestionsFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args); 
		return fragment; 
	}
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { 
		View view = inflater.inflate(R.layout.frag_questions_picker, container, false); 
		
		mList = (AnimatedExpandableListView)view.findViewById(R.id.list); 
		// Consumes child clicks and does nothing until the data arrives; onLoadContentDone swaps
		// in the listener that opens the editor.
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				return true;
			}
		});
		
		loadContent();
		
		return view;
	}
	
	@Override
	public boolean onBackPressed() {
		return false;
	}
	 
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Hiding cancels any load still running and turns the progress indicator off. Clearing the
		// field lets the fragment reload when shown again.
		if(hidden) {
			if(mGetMyQuestions != null) {
				mGetMyQuestions.cancel();
				mGetMyQuestions = null;
			}
			((MainActivity)getActivity()).showProgress(false);
		} else if(mAdapter == null && mGetMyQuestions == null) {
			loadContent();
		}
	}

	@Override
	protected void updateHeader() {
		getHeader().clear();
		getHeader().setTitle(getString(R.string.my_questions), false);
		getHeader().showNotificationCount(true);
		getHeader().showBackButton(true, new SafeOnClickListener() {
			@Override
			public void handleOnClick(View v) {
				((BaseActivity)getActivity()).onBackPressed();
			}
		});
	}
	
	@Override
	protected void handleOnResume(Object resumeData) {
		// The edit result first updates the answered flag for the matching question type, so the
		// list reflects the edit on return.
		if(resumeData != null && resumeData instanceof QuestionEditResult) {
			QuestionEditResult qer = (QuestionEditResult)resumeData;
			if(mAdapter != null)
				mAdapter.update(qer);
		}
		if(resumeData != null && resumeData instanceof QuestionEditResult) {
			QuestionEditResult data = (QuestionEditResult)resumeData;
			// A challenge result that has a non-empty share image URL also opens the share flow in
			// MainActivity.
			if(data.mChallenge && !TextUtils.isEmpty(data.mShareImageURL)) {
				((MainActivity)getActivity()).shareChallenge(data.mShareImageURL);
			}
		}
	}
	
	private void loadContent() {
		((MainActivity)getActivity()).showProgress(true);
		mGetMyQuestions = new GetMyQuestions(getActivity());
		mGetMyQuestions.setListener(new APIMethodListener() {
			@Override
			public void onPreCall() {
			}

			@Override
			public void onPostCall(APIMethod method) {
				// Skips all UI work if the fragment has lost its activity by the time the response
				// arrives.
				if(getActivity() != null) {
					((MainActivity)getActivity()).showProgress(false);
					// The error check comes before the cancelled check, so a failed request shows
					// the default error even if it was also cancelled. A cancelled request without
					// an error is ignored silently.
					if(method.hasError()) {
						showErrorMessage(R.string.error_detault_title, R.string.error_default_message);
					} else {
						if(!method.isCancelled()) {
							GetMyQuestions gmq = (GetMyQuestions)method;
							onLoadContentDone(gmq.getResult());
						}
					}
				}
			}

			@Override
			public void onCancelled() {
			}
		});
		mGetMyQuestions.call();
	}
	
	private void onLoadContentDone(ArrayList<QuestionsCategory> arrayList) {
		// save completed questions count
		int myQuestionsCount = 0;
		// Counts answered questions across all categories. For example, categories with 3 and 2
		// questions, 4 of them answered, store 4 under "my_questions_count".
		for(int i=0;i<arrayList.size();i++) {
			QuestionsCategory qc = arrayList.get(i);
			for(int j=0;j<qc.getQuestions().size();j++) {
				Question q = qc.getQuestions().get(j);
				if(q.isExists()) {
					myQuestionsCount++;
				}
			}
		}
		Pref.setPrefInt("my_questions_count", myQuestionsCount);
		
		mAdapter = new QuestionsListAdatper(getActivity(), arrayList);
		mList.setAdapter(mAdapter);
		// Replaces the placeholder listener. A tap resolves the question and its category by
		// position and starts the editor flow, and returning true keeps the list from handling the
		// click further.
		mList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				Question q = (Question) mAdapter.getChild(groupPosition, childPosition);
				QuestionsCategory qc = (QuestionsCategory)mAdapter.getGroup(groupPosition);
				onStartQuestionEditor(qc, q);
				return true;
			}
		});
		// A null indicator removes the default expand arrow from the group rows.
		mList.setGroupIndicator(null);
	}
	
	private void onStartQuestionEditor(final QuestionsCategory qc, final Question q) {
		((MainActivity)getActivity()).showProgress(true);
		// Fetches the question's full data by its type before any editor opens. The progress
		// indicator stays up until the response arrives.
		GetQuestionData gqd = new GetQuestionData(getActivity(), q.getType());
		gqd.setListener(new APIMethodListener() {
			@Override
			public void onPreCall() {
			}
			@Override
			public void onPostCall(APIMethod method) {
				if(getActivity() != null) {
					((MainActivity)getActivity()).showProgress(false);
					GetQuestionData gqd = (GetQuestionData)method;
					if(gqd.hasError()) {
						// On failure, the default error message is given a retry action that calls
						// this method again with the same category and question.
						showDefaultErrorMessage(new Runnable() {
							@Override
							public void run() {
								onStartQuestionEditor(qc, q);
							}
						});
					} else {
						onQuestionDataReceived(qc, q, gqd.getResult());
					}
				}
			}
			@Override
			public void onCancelled() {
			}
		});
		gqd.call();
	}
	
	private void onQuestionDataReceived(QuestionsCategory qc, Question q, QuestionData qd) {
		int type = qd.getAnswerInputType();
		Logger.l("onQuestionDataReceived: " + type);
		Logger.l("q=" + q.toString());
		Logger.l("------------------");
		Logger.l("qd=" + qd.toString());
		// Answer input types 0 to 4 each map to one editor. Types 3 and 4 share the auto-complete
		// editor and differ only in its boolean flag. Any other value does nothing, so the tap has
		// no visible effect.
		switch (type) {
		case 0: {
			switchToFragment(QuestionsEditCountryFragment.newInstance(qc, q, qd));
		} break;
		case 1: {
			switchToFragment(QuestionsEditDateFragment.newInstance(qc, q, qd));
		} break;
		case 2: {
			switchToFragment(QuestionsEditPickerFragment.newInstance(qc, q, qd));
		} break;
		case 3: {
			switchToFragment(QuestionsEditAutoCompleteFragment.newInstance(qc, q, qd, false));
		} break;
		case 4: {
			switchToFragment(QuestionsEditAutoCompleteFragment.newInstance(qc, q, qd, true));
		} break;
		}
	}

	/**
	 * The adapter reads the category list directly, so update changes the same Question objects
	 * the fragment loaded. Children are supplied through the getReal* methods that the animated
	 * list adapter calls.
	 */
	private class QuestionsListAdatper extends AnimatedExpandableListAdapter {
		
		private LayoutInflater mInflater;
		private ArrayList<QuestionsCategory> mCategories;
		/**
		 * Per-color-scheme settings from Globals; each value is a JSON string read for its
		 * "bg_color".
		 */
		private ArrayList<GlobalString> mCategoriesGlobals;
		
		public QuestionsListAdatper(Activity context, ArrayList<QuestionsCategory> categories) {
			mInflater = LayoutInflater.from(context);
			mCategories = categories;
			mCategoriesGlobals = Globals.getInstance().getList("categories");
		}
		
		/**
		 * Sets the answered flag on the first question in each category whose type matches. The
		 * break leaves only the inner loop, so later categories are still scanned.
		 */
		public void update(QuestionEditResult qer) {
			for(int i=0;i<mCategories.size();i++) {
				for(int j=0;j<mCategories.get(i).getQuestions().size();j++) {
					Question q = mCategories.get(i).getQuestions().get(j);
					if(q.getType() == qer.mQuestionType) {
						q.setExists(qer.mExists);
						Logger.l("update question state: " + q.getType() + ", " + i + ", " + j);
						break;
					}
				}
			}
			// Invalidating the data forces every row to be rebuilt, so the tick icons are redrawn
			// from the new flags.
			notifyDataSetInvalidated();
		}
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mCategories.get(groupPosition).getQuestions().get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Encodes both positions in one id. For example, group 2 and child 5 give 2005.
			return groupPosition * 1000 + childPosition;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mCategories.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mCategories.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean hasStableIds() {
			// Ids come only from positions, so they stay stable while the category list keeps its
			// order.
			return true;
		}

		@Override
		public int getRealChildrenCount(int groupPosition) {
			return mCategories.get(groupPosition).getQuestions().size();
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public View getGroupView(int position, boolean isExpanded, View view, ViewGroup parent) {
			Logger.l("getGroupView " + position);
			GroupViewHolder holder;
			// View-holder pattern: a new row is inflated and its children are looked up only when
			// no recycled view is passed in. Otherwise the holder is taken from the tag.
			if(view == null) {
				view = mInflater.inflate(R.layout.list_item_category, null);
				holder = new GroupViewHolder();
				holder.mIcon = (ImageView)view.findViewById(R.id.icon);
				holder.mName = (TextView)view.findViewById(R.id.name);
				holder.mName.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));
				view.setTag(holder);
			} else {
				holder = (GroupViewHolder)view.getTag();
			}
			QuestionsCategory qc = mCategories.get(position);
			int catId = qc.getColorScheme();
			// The color scheme is an index into the category globals. Out-of-range indexes, a
			// missing list, or a bad JSON or color string leave the row's current background
			// unchanged. For a recycled view, that can be the color set earlier for another group.
			if(mCategoriesGlobals != null && catId >= 0 && catId < mCategoriesGlobals.size()) {
				try {
					String bgColorStr = new JSONObject(mCategoriesGlobals.get(catId).mValue).optString("bg_color");
					int color = Color.parseColor(bgColorStr);
					view.setBackgroundColor(color);
				} catch(Exception e) {
					Logger.l(e);
				}
			}
			// The category image is loaded into the icon asynchronously through ImageLoader.
			ImageLoader.with(getActivity()).load(qc.getCategoryImage()).into(holder.mIcon);
			holder.mName.setText(qc.getCategoryName().toUpperCase());
			holder.mName.setTextColor(Color.WHITE);
			return view;
		}
		
		@Override
		public View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			Logger.l("getRealChildView " + groupPosition + "," + childPosition);
			ChildViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_question, null);
				holder = new ChildViewHolder();
				holder.mTitle = (TextView)convertView.findViewById(R.id.title); 
				holder.mTitle.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
				holder.mExists = (ImageView)convertView.findViewById(R.id.exists); 
				convertView.setTag(holder);
			} else {
				holder = (ChildViewHolder)convertView.getTag();
			}
			QuestionsCategory qc = mCategories.get(groupPosition);
			Question q = qc.getQuestions().get(childPosition);
			// INVISIBLE rather than GONE keeps the space for the tick, so titles line up whether
			// or not a question is answered.
			if(q.isExists()) {
				holder.mExists.setVisibility(View.VISIBLE);
			} else {
				holder.mExists.setVisibility(View.INVISIBLE);
			}
			holder.mTitle.setText(q.getTitle());
			return convertView;
		}
		
		private class GroupViewHolder {
			public ImageView mIcon;
			public TextView mName;
		}

		private class ChildViewHolder {
			public TextView mTitle;
			public ImageView mExists;
		}
	}
}
