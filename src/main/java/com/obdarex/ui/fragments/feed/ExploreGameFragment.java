/*
 * Runs a quiz card about another user. The card's questions are shown one at a time in two
 * ViewFlippers kept in step, and each tap stores the chosen answer index on the question. After
 * the last question the answers are posted and both flippers move on to a results page. When a
 * feed item is passed in, the quiz is skipped and that item's stored answer stats go straight to
 * the results page. Follow-up actions (profile, talk, invite or add friend, bubbles, next card)
 * each run an APIMethod whose callback checks that the activity is still attached and offers a
 * retry on error. mCard, mCurrQuestion and mObdarexUser are the state these steps share.
 */
package com.obdarex.ui.fragments.feed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.APIMethod.APIMethodListener;
import com.obdarex.api.data.ObdarexAnswer;
import com.obdarex.api.data.ObdarexProfile;
import com.obdarex.api.data.ObdarexQuestion;
import com.obdarex.api.data.ObdarexUser;
import com.obdarex.api.data.BubbleOption;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.data.InboxItem;
import com.obdarex.api.data.PackCard;
import com.obdarex.api.methods.obdarex.GetExploreGame;
import com.obdarex.api.methods.obdarex.GetItemBubbles;
import com.obdarex.api.methods.obdarex.GetProfile;
import com.obdarex.api.methods.obdarex.SetExploreGame;
import com.obdarex.api.methods.obdarex.SetQuestionGame;
import com.obdarex.api.methods.user.GetFeedItem;
import com.obdarex.api.methods.user.GetUser;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.BubbleGameActivity;
import com.obdarex.ui.InviteToPlayerActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.PhotoViewActivity;
import com.obdarex.ui.fragments.ProfileFragment;
import com.obdarex.ui.fragments.obdarex.ObdarexFragment;
import com.obdarex.ui.fragments.contacts.ContactDetailsFragment;
import com.obdarex.ui.fragments.talk.TalkFragment;
import com.obdarex.ui.views.ProfileImageView;
import com.obdarex.utils.CustomTypefaceSpan;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreGameFragment extends BaseFragment {
	
	private static final String ARG_CARD = "card";
	private static final String ARG_FEED_ITEM = "feed_item";
	private static final String ARG_START_FROM = "start_from";
	/**
	 * Request codes are told apart in onActivityResult: the invite and add-friend codes restyle
	 * the invite button, and any other code refreshes the feed's work item.
	 */
	private static final int REQUEST_BUBBLE = 1;
	private static final int REQUEST_INVITE = 2;
	private static final int REQUEST_ADD_FRIEND = 3;
	
	/**
	 * The card being played; loadNext replaces it, so every later lookup reads the owner id and
	 * item id from the current card.
	 */
	private PackCard mCard;
	/**
	 * Index of the question on screen; -1 means none is shown yet, so the first
	 * switchToNextQuestion pre-increments it to 0.
	 */
	private int mCurrQuestion;
	private ViewFlipper mQuestions;
	private ViewFlipper mAnswers;
	/**
	 * Card owner, needed by the results header and the invite buttons; sendAnswers fetches it
	 * first whenever it is null, and loadNext clears it.
	 */
	private ObdarexUser mObdarexUser;
	/**
	 * Taken from the passed feed item; it picks the "already got it" wording and makes
	 * onSendAnswersDone push the item back through mFeedItemUpdater.
	 */
	private boolean mPlayed;
	private View mEnlargeImageBtn;
	private View mProfileTip;
	private ImageView mBgImage;
	private FeedItemUpdater mFeedItemUpdater;
	
	/**
	 * fi is optional; whether it is present decides, in onCreateView, between replaying stored
	 * results and starting a new quiz.
	 */
	public static ExploreGameFragment newInstance(PackCard card, FeedItem fi, int startFrom) {
		ExploreGameFragment fragment = new ExploreGameFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_CARD, card);
		if (fi != null)
			args.putParcelable(ARG_FEED_ITEM, fi);
		args.putInt(ARG_START_FROM, startFrom);
		fragment.setArguments(args);
		return fragment;
	}

	public ExploreGameFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.frag_explore_game, container, false);
		FontUtils.setFontForChilds((ViewGroup)view, FontUtils.Font.REGULAR);
		mCard = (PackCard)getArguments().getParcelable(ARG_CARD);
		
		initProfileTip(view);
		
		mBgImage = (ImageView)view.findViewById(R.id.image);
		// The card image is requested at 43% of the screen width, e.g. a 1080 px wide screen asks
		// for (int)464.4 = 464 px.
		int cardWidth = (int)((float)ViewUtils.getScreenSize(getActivity()).x * 0.43f);
		String imageURL = Globals.getInstance().getUserImage(getActivity(), mCard.getObdarexId(), 
				mCard.getImageURL(), cardWidth);
		ImageLoader.with(getActivity().getApplicationContext()).load(imageURL).error(R.drawable.placeholder_pic).into(mBgImage);
		
		mEnlargeImageBtn = view.findViewById(R.id.enlarge_btn);
		// The URL rides on the button's tag so the click handler opens the same image that was
		// loaded into the background.
		mEnlargeImageBtn.setTag(imageURL);
		mEnlargeImageBtn.setOnClickListener(new SafeOnClickListener() {
			 
            @Override
            public void handleOnClick(View v) {
            	String imageURL = (String)v.getTag();
            	Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
            	intent.putExtra("image_filename", imageURL);
				intent.putExtra("selectable", false);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

		mQuestions = (ViewFlipper)view.findViewById(R.id.questions);
		mQuestions.setInAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
		mQuestions.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
		
		mAnswers = (ViewFlipper)view.findViewById(R.id.answers);
		mAnswers.setInAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in));
		mAnswers.setOutAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out));
		
		// Sizing waits for the inflated callback because resizeUI works from the root view's
		// measured height, which is 0 before layout.
		setOnFragmentInflatedListener(new OnFragmentInflatedListener() {
			@Override
			public void onFragmentInflated(View view) {
				resizeUI(view);
			}
		});
		
		FeedItem fi = getArguments().getParcelable(ARG_FEED_ITEM);
		// A feed item means the card was already played: answers come from its stats after the
		// owner is loaded, with no question pages.
		if (fi != null) {
			mPlayed = fi.isPlayed();
			loadUserDetailsAndFinish();
		}
		else {
			// Starting at -1 lets switchToNextQuestion use one pre-increment path for the first
			// question too.
			mCurrQuestion = -1;
			try {
				switchToNextQuestion();
			}
			catch (Exception e) {
				// Any failure while building the first question (e.g. a card whose questions array
				// is null) is logged and the fragment is left through the activity's back
				// handling.
				Logger.l(e);
				((MainActivity)getActivity()).onBackPressed();
			}
		}
		
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only the invite and add-friend requests restyle the button; every other request
		// refreshes the feed whatever its result code. A cancelled invite leaves the button
		// unchanged.
		if (REQUEST_INVITE != requestCode && REQUEST_ADD_FRIEND != requestCode) {
			FeedFragment ff = ((MainActivity)getActivitySafe()).getFeedFragment();
			if (ff != null)
				ff.refreshWorkItem(null);
		}
		else if (Activity.RESULT_OK == resultCode) {
			
	    	TextView inviteBtn = (TextView)getView().findViewById(R.id.invite_btn);
	    	inviteBtn.setText(R.string.invitation_sent);
	    	// The same confirmation styling serves both requests; only the label differs for the
	    	// add-friend case.
	    	if (REQUEST_ADD_FRIEND == requestCode)
	    		inviteBtn.setText(R.string.friend_added);

			inviteBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_dark_blue, 0, 0, 0);
			inviteBtn.setTextColor(getResources().getColor(R.color.dark_blue));
    		inviteBtn.setBackgroundResource(R.drawable.profile_btn_white_disabled);
    		// An empty listener keeps the button clickable but inert, so the confirmed action
    		// can't be started again.
    		inviteBtn.setOnClickListener(new SafeOnClickListener() {
                @Override
                public void handleOnClick(View v) {
                }
            });
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (getView() != null) {
			ProfileImageView photo = (ProfileImageView)getView().findViewById(R.id.image_profile);
			photo.forceUpdateMask();
		}
	}

	@Override
	protected void updateHeader() {
		getHeader().clear();
		getHeader().setBackgroundColor(getResources().getColor(R.color.dark_blue_1));
		
		// The question title shows only while mCurrQuestion is below the last index; e.g. with 3
		// questions, indices 0 and 1 show "Question 1" and "Question 2", and index 2 already gets
		// the results title and Done button.
		if (mCard.getQuestions() != null && mCurrQuestion < mCard.getQuestions().length - 1) {
			getHeader().setTitle(getString(R.string.question_no) + " " + (mCurrQuestion + 1), false);
			getHeader().showActionTextButton(false, 0, null);
		}
		else {
			getHeader().setTitle(R.string.game_results, false);
			getHeader().showActionTextButton(true, R.string.done, new SafeOnClickListener() {
	            @Override
	            public void handleOnClick(View v) {
	                ((MainActivity)getActivity()).onBackPressed();
	            }
	        });
		}
		
		getHeader().showActionButton(false, 0, null);
		getHeader().showNotificationCount(false);
		getHeader().showBackButton(true, new SafeOnClickListener() {
			 
            @Override
            public void handleOnClick(View v) {
                ((MainActivity)getActivity()).onBackPressed();
            }
        });
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	public void setFeedItemUpdater(FeedItemUpdater listener) {
		mFeedItemUpdater = listener;
	}
	
	private void initProfileTip(View view) {

		mProfileTip = view.findViewById(R.id.profile_tip);
		TextView text = (TextView)mProfileTip.findViewById(R.id.profile_tip_text);
		text.setTypeface(FontUtils.getFont(view.getContext(), FontUtils.Font.REGULAR));
		TextView gotIt = (TextView)mProfileTip.findViewById(R.id.got_it);
		gotIt.setTypeface(FontUtils.getFont(view.getContext(), FontUtils.Font.COND_BOLD));
		gotIt.setLineSpacing(-20f, 1f);

		gotIt.setOnClickListener(new SafeOnClickListener() {
	 
            @Override
            public void handleOnClick(View v) {
            	hideProfileTip();
            }
        });
		
		mProfileTip.setVisibility(View.GONE);
	}
	
	private void showProfileTip() {
		mProfileTip.setVisibility(View.VISIBLE);
	}
	
	private void hideProfileTip() {
		mProfileTip.setVisibility(View.GONE);
	}
	
	/**
	 * Splits the height for the quiz: e.g. h = 1000 gives the image 500 px and the question strip
	 * (int)(1000 × 0.14) = 140 px.
	 */
	private void resizeUI(View view) {
		
		int h = view.getHeight();
		
		View imageContainer = view.findViewById(R.id.image_container);
		LinearLayout.LayoutParams imageContainerLP = (LinearLayout.LayoutParams)imageContainer.getLayoutParams();
		imageContainerLP.width = LayoutParams.MATCH_PARENT;
		imageContainerLP.height = h / 2;
		imageContainer.setLayoutParams(imageContainerLP);
		
		View questions = view.findViewById(R.id.questions);
		RelativeLayout.LayoutParams questionsLP = (RelativeLayout.LayoutParams)questions.getLayoutParams();
		questionsLP.width = LayoutParams.MATCH_PARENT;
		questionsLP.height = (int)((float)h * 0.14f);
		questions.setLayoutParams(questionsLP);
	}
	
	/**
	 * Results sizing takes a smaller share: h = 1000 gives the image (int)(1000 × 0.39) = 390 px
	 * and the header strip (int)(1000 × 0.09) = 90 px.
	 */
	private void resizeUIToResults(View view) {
		
		int h = view.getHeight();
		
		View imageContainer = view.findViewById(R.id.image_container);
		LinearLayout.LayoutParams imageContainerLP = (LinearLayout.LayoutParams)imageContainer.getLayoutParams();
		imageContainerLP.width = LayoutParams.MATCH_PARENT;
		
		imageContainerLP.height = (int)((float)h * 0.39f);
		imageContainer.setLayoutParams(imageContainerLP);
		
		View questions = view.findViewById(R.id.questions);
		RelativeLayout.LayoutParams questionsLP = (RelativeLayout.LayoutParams)questions.getLayoutParams();
		questionsLP.width = LayoutParams.MATCH_PARENT;
		questionsLP.height = (int)((float)h * 0.09f);
		questions.setLayoutParams(questionsLP);
	}
	
	/**
	 * Replay path: loads the owner, then turns each of the feed item's answer stat JSON objects
	 * into an ObdarexAnswer and shows results with an empty title. It reads ARG_FEED_ITEM from the
	 * arguments, so that argument must be set before this runs.
	 */
	private void loadUserDetailsAndFinish() {
		GetUser get = new GetUser(getActivity(), mCard.getObdarexId());
		get.setListener(new APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				// The callback may arrive after the fragment has left its activity; then nothing
				// is touched.
				if (getActivity() != null) {
					if (!method.hasError()) {
						mObdarexUser = ((GetUser)method).getUser();
						FeedItem fi = getArguments().getParcelable(ARG_FEED_ITEM);
						JSONObject answerStats[] = fi.getAnswerStats(); 
						ArrayList<ObdarexAnswer> answers = new ArrayList<ObdarexAnswer>();
						for (int i = 0; i < answerStats.length; ++i) {
							answers.add(new ObdarexAnswer(answerStats[i]));
						}
						onSendAnswersDone(fi, answers, "");
					}
					else {
						// A retry runs the whole method again, fetching the owner anew.
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								loadUserDetailsAndFinish();
							}
						});
					}
				}
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
		get.call();
	}
	
	/**
	 * Reached once at start and then on each answer tap. Tapping on the last index sends the
	 * answers instead of adding a page; e.g. with 3 questions, the tap on index 2 calls
	 * sendAnswers.
	 */
	private void switchToNextQuestion() {
		if (mCurrQuestion == mCard.getQuestions().length - 1) {
			sendAnswers();
		}
		else {
			ObdarexQuestion q = mCard.getQuestions()[++mCurrQuestion];
    		getHeader().setTitle(getString(R.string.question_no) + " " + (mCurrQuestion + 1), false);
    		
    		LayoutInflater inflater = LayoutInflater.from(getActivity());
    		TextView questionView = (TextView)inflater.inflate(R.layout.view_explore_game_question, null);
    		questionView.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
    		questionView.setText(q.getQuestion());
    		mQuestions.addView(questionView);
    		
    		// Screens narrower than 700 px get a fixed 18sp question text instead of the layout's
    		// size.
    		if (ViewUtils.getScreenSize(getActivity()).x < 700) {
    			questionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
    		}
		
    		View answersView = inflater.inflate(R.layout.frag_explore_game_question, null);
    		updateAnswerView(answersView, q);
    	
    		mAnswers.addView(answersView);
    	
    		// The first page is already the displayed child, so flipping starts only from the
    		// second question on, keeping both flippers on the same page.
    		if (mCurrQuestion > 0) {
    			mAnswers.showNext();
    			mQuestions.showNext();
    		}
		}
	}
	
	private void updateAnswerView(View view, final ObdarexQuestion q) {
    	
    	// Answers are shown shuffled, so each button's tag holds getAnswerIndex of its text; the
    	// stored user answer index therefore points into the unshuffled answers.
    	ArrayList<String> answers = q.getShuffledAnswers();
    	
    	int answerViewsIds[] = {R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4};
		for (int i = 0; i < answerViewsIds.length; ++i) {
			TextView answerView = (TextView)view.findViewById(answerViewsIds[i]);
			answerView.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
			// Only four buttons exist: answers past the fourth are not shown, and slots with no
			// answer keep the layout's text and get no listener.
			if (i < answers.size()) {
				String answer = answers.get(i);
				answerView.setText(answer.toUpperCase());
				answerView.setTag(q.getAnswerIndex(answer));
				answerView.setOnClickListener(new SafeOnClickListener() {
		            @Override
		            public void handleOnClick(View v) {
		            	Integer index = (Integer)v.getTag();
		            	q.setUserAnswerIndex(index);
		                switchToNextQuestion();
		            }
		        });
			}
		}
    }
    
	/**
	 * Single-question cards send the text of the chosen answer of question 0, looked up from
	 * getAnswers by the stored user answer index.
	 */
	private void sendSingleAnswer() {
		String answer = mCard.getQuestions()[0]
				.getAnswers()[mCard.getQuestions()[0].getUserAnswerIndex()];
    	SetQuestionGame setCardAns = new SetQuestionGame(getActivity(), mCard.getItemId(), answer);
    	setCardAns.setListener(new APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				if (getActivity() != null) {
					((MainActivity)getActivity()).showProgress(false);
					SetQuestionGame sca = (SetQuestionGame)method;
					// A null answer in the response counts as failure. Retry goes through
					// sendAnswers, which checks the owner and question count again before sending.
					if (null == sca.getAnswer()) {
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								sendAnswers();
							}
						});
					}
					else {
						countGamePlayed();
						
						if (mFeedItemUpdater != null)
							mFeedItemUpdater.updateFeedItem(sca.getFeedItem());
						
						// The single answer is wrapped in a list so the analytics and results code
						// shared with the multi-question path can take it.
						ArrayList<ObdarexAnswer> answers = new ArrayList<ObdarexAnswer>(1);
						answers.add(sca.getAnswer());
						
						trackGameEndEvent(answers);
						
						onSendAnswersDone(sca.getFeedItem(), answers, "");
					}
				}
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
    	setCardAns.call();
	}
	
	/**
	 * Counter kept in preferences, read, incremented and written back each time a game's answers
	 * are accepted by the server.
	 */
	private void countGamePlayed() {
		int playedCount = Pref.getPrefInt("games_played");
		++playedCount;
		Pref.setPrefInt("games_played", playedCount);
	}
	
	/**
	 * Fetches the card owner before sending, because the results screen reads mObdarexUser's name
	 * and friendship status. On success sendAnswers runs again and, with the user now set, sends.
	 */
	private void getUserDetails() {
		GetUser get = new GetUser(getActivity(), mCard.getObdarexId());
		get.setListener(new APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				if (method.hasError())
                	showDefaultErrorMessage(new Runnable() {
						
						@Override
						public void run() {
							sendAnswers();
						}
					});
				else {
					mObdarexUser = ((GetUser)method).getUser();
					sendAnswers();
				}
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
		get.call();
	}
	
	/**
	 * Builds the results page for all three entry points: after sending, when replaying a feed
	 * item, and when loadNext gets a card with no questions. A null item counts as type 1, which
	 * gets the full answer board; any other type gets the single-answer view with answers.get(0).
	 */
	private void onSendAnswersDone(FeedItem item, ArrayList<ObdarexAnswer> answers, String title) {
		// save current feed item
		if (item != null)
			setResumeFragmentData(item);
		
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		int itemType = 1;
		if (item != null)
			itemType = item.getType();
		// The header goes in first, because it sets the results sizing and adds the results header
		// page to mQuestions before the flippers are advanced.
		switchToGameFinishButtons(inflater, 1 != itemType, title);
		if (1 == itemType) {
			finishGame(inflater, answers);
		}
		else {
			finishSingleQuestionGame(inflater, answers.get(0));
		}
		
		// Flips only when an older page is in front of the new one; on the replay path each
		// flipper holds only the result page, which is already displayed.
		if (mAnswers.getChildCount() > 1)
			mAnswers.showNext();
		if (mQuestions.getChildCount() > 1)
			mQuestions.showNext();

		getHeader().clear();
		getHeader().setTitle(R.string.game_results, false);
		getHeader().showNotificationCount(true);
		getHeader().showActionTextButton(true, R.string.done, new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                ((MainActivity)getActivity()).onBackPressed();
            }
        });
		mEnlargeImageBtn.setVisibility(View.INVISIBLE);
		
		// Only replays of a played item are pushed back here; fresh sends already pushed the
		// server's item in their own callbacks.
		if (mPlayed && item != null && mFeedItemUpdater != null) {
			mFeedItemUpdater.updateFeedItem(item);
		}
	}
	
	private void sendAnswers() {
		
		if (getActivity() != null) {
			((MainActivity)getActivity()).showProgress(true);
			
			// Without the owner, getUserDetails fetches it and calls back into this method, so the
			// send always happens on the second pass.
			if (null == mObdarexUser) {
				getUserDetails();
			}
			else if (1 == mCard.getQuestions().length) {
				sendSingleAnswer();
			}
			else {
		    	// Each question carries the user answer index set by the button taps, so the whole
		    	// array is sent as is.
		    	SetExploreGame setCardAns = new SetExploreGame(getActivity(), mCard.getItemId(), 
		    			mCard.getQuestions());
		    	setCardAns.setListener(new APIMethodListener() {
					
					@Override
					public void onPreCall() {
						
					}
					
					@Override
					public void onPostCall(APIMethod method) {
						if (getActivity() != null) {
							((MainActivity)getActivity()).showProgress(false);
							SetExploreGame sca = (SetExploreGame)method;
							// A null answer list in the response counts as failure, whatever
							// hasError reports.
							if (sca.getAnswers() == null) {
								((MainActivity)getActivity()).showProgress(false);
								showDefaultErrorMessage(new Runnable() {
									
									@Override
									public void run() {
										sendAnswers();
									}
								});
							}
							else {
								countGamePlayed();
								
								if (mFeedItemUpdater != null)
									mFeedItemUpdater.updateFeedItem(sca.getFeedItem());
									
								// The server's answers, not local state, feed analytics and the
								// results page, so correctness comes from the response.
								trackGameEndEvent(sca.getAnswers());
								
								onSendAnswersDone(sca.getFeedItem(), sca.getAnswers(), sca.getTitle());
							}
						}
					}
					
					@Override
					public void onCancelled() {
					}
				});
		    	setCardAns.call();
			}
		}
	}

	/**
	 * Counts correct answers, e.g. 4 answers with 3 correct sends Answerd=4 and Correct=3 under
	 * the GameEnd event. Any exception is swallowed, so a tracking failure never stops the results
	 * from showing.
	 */
	private void trackGameEndEvent(ArrayList<ObdarexAnswer> answers) {
		
		try {
			// count correct answers
			int correct = 0;
			for (int i = 0; i < answers.size(); ++i) {
				if (answers.get(i).isCorrect()) {
					++correct;
				}
			}
			JSONObject json = new JSONObject();
			json.put("Answerd", answers.size());
			json.put("Correct", correct);
			
			((App)getActivity().getApplication()).trackMixpanel("GameEnd", json);
		}
		catch (Exception e) {
		}
	}
	
    /**
     * Builds the results chrome. When not singleQuestion, mObdarexUser must be set, because its
     * first name and friendship status are read. title must also be non-null then.
     */
    private void switchToGameFinishButtons(LayoutInflater inflater, boolean singleQuestion, String title) {
    	View view = inflater.inflate(R.layout.view_explore_game_done_header, null);
    	TextView nameIs = (TextView)view.findViewById(R.id.name_is);
    	nameIs.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.COND_BOLD));
    	if (singleQuestion) {
    		nameIs.setText("");
    	}
    	else {
    		// The bottom half of the screen now shows results, so the header names the owner above
    		// the answer board.
    		nameIs.setText((mObdarexUser.getFirstName().toUpperCase() + " IS:").toUpperCase());
    	}
    	mQuestions.addView(view);
    	resizeUIToResults(getView());
    	
    	View imageContainer = getView().findViewById(R.id.image_container);
    	
    	View resultImageOverlay = getView().findViewById(R.id.game_results_overlay);
    	resultImageOverlay.setVisibility(View.VISIBLE);
    	RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)resultImageOverlay.getLayoutParams();
    	// The overlay covers the part of the image container above the question strip, taken from
    	// the views' current heights.
    	lp.height = imageContainer.getHeight() - mQuestions.getHeight();
    	resultImageOverlay.setLayoutParams(lp);
    
    	View imageOverlay = getView().findViewById(R.id.image_overlay);
    	imageOverlay.setVisibility(View.VISIBLE);
    	TextView overlay = (TextView)getView().findViewById(R.id.image_text_overlay);
    	overlay.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
    	if (singleQuestion) {
    		overlay.setText("");
    	}
    	else {
    		overlay.setText(title.toUpperCase());
    	}
    	
    	ProfileImageView profileImage = (ProfileImageView)getView().findViewById(R.id.image_profile);
    	profileImage.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                loadProfile(mCard.getObdarexId());
            }
        });
		profileImage.setStroke(true);
		// The owner's round picture is requested at a fixed 100 px, unlike the 43%-width
		// background image.
		String imageURL = Globals.getInstance().getUserImage(getActivity(), mCard.getObdarexId(), mCard.getImageURL(), 100);
		ImageLoader.with(getActivity().getApplicationContext()).load(imageURL).error(R.drawable.placeholder_pic).into(profileImage);

    	// The button is reset to its default invite styling first, because on a card reached
    	// through loadNext it may still carry the previous result's disabled styling.
    	TextView inviteBtn = (TextView)getView().findViewById(R.id.invite_btn);
    	inviteBtn.setText(R.string.invite_to_play_btn);
    	inviteBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    	inviteBtn.setBackgroundResource(R.drawable.profile_btn_white);
    	inviteBtn.setTextColor(getResources().getColor(R.color.dark_blue));
    	inviteBtn.setVisibility(View.VISIBLE);
    	inviteBtn.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
            	onInvite();
            }
        });
    	inviteBtn.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
    	TextView talkBtn = (TextView)getView().findViewById(R.id.talk_btn);
    	talkBtn.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
    	talkBtn.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
            	loadTalk(mCard.getObdarexId());
            }
        });
    	
    	TextView playNextBtn = (TextView)getView().findViewById(R.id.play_next);
    	// The next-card button shows only when the card reports a next item; loadNext reads its
    	// id.
    	if (mCard.hasNext()) {
    		playNextBtn.setVisibility(View.VISIBLE);
    		playNextBtn.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
    		playNextBtn.setOnClickListener(new SafeOnClickListener() {
    			@Override
    			public void handleOnClick(View v) {
    				loadNext();
    			}
    		});
    	}
    	else {
    		playNextBtn.setVisibility(View.GONE);
    	}
    	    	
    	// The friendship branches below restyle the reset button. Single-question results turn it
    	// into a bubble button. Statuses 8, 6 and 1 hide it, 2 and 4 show the disabled
    	// confirmation, 3 and 5 make it an add-friend button, any other nonzero value hides it,
    	// and 0 keeps the invite button.
    	if (singleQuestion) {
    		inviteBtn.setBackgroundResource(R.drawable.profile_btn_trans);
			inviteBtn.setTextColor(Color.WHITE);
    		inviteBtn.setText(R.string.bubble);
    		inviteBtn.setOnClickListener(new SafeOnClickListener() {
    			
    			@Override
    			public void handleOnClick(View v) {
    				
    				prepareBubbleScreen(mObdarexUser.getObdarexId());
    			}
    		});
    	}
    	else if (8 == mObdarexUser.getFriendshipStatus()) {
    		
    		inviteBtn.setVisibility(View.GONE);
    	}
    	else if (6 == mObdarexUser.getFriendshipStatus()
    			|| 1 == mObdarexUser.getFriendshipStatus()) {
    		inviteBtn.setVisibility(View.GONE);
		}
    	else if (2 == mObdarexUser.getFriendshipStatus() 
    			|| 4 == mObdarexUser.getFriendshipStatus()) {
		
			inviteBtn.setText(R.string.invitation_sent);
	    	inviteBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_dark_blue, 0, 0, 0);
	    	inviteBtn.setTextColor(getResources().getColor(R.color.dark_blue));
    		inviteBtn.setBackgroundResource(R.drawable.profile_btn_white_disabled);
    		inviteBtn.setOnClickListener(new SafeOnClickListener() {
                @Override
                public void handleOnClick(View v) {
                }
            });
		}
    	else if (3 == mObdarexUser.getFriendshipStatus() 
    			|| 5 == mObdarexUser.getFriendshipStatus()) {
    		inviteBtn.setBackgroundResource(R.drawable.profile_btn_white);
    		inviteBtn.setTextColor(getResources().getColor(R.color.dark_blue));
    		inviteBtn.setText(R.string.add_to_friends);
    		inviteBtn.setOnClickListener(new SafeOnClickListener() {
    			@Override
	            public void handleOnClick(View v) {
    				onAddToFriends((TextView)v);
	            }
			});
		}
    	else {
    		if (mObdarexUser.getFriendshipStatus() != 0) {
    			inviteBtn.setVisibility(View.GONE);
    		}
    	}
    }
	
    /**
     * Type 1 and REQUEST_ADD_FRIEND select the add-friend form of the shared invite screen; a
     * RESULT_OK then shows the friend_added label.
     */
    private void onAddToFriends(TextView button) {
    	
		Intent intent = new Intent(getActivitySafe(), InviteToPlayerActivity.class);
		intent.putExtra("user", mObdarexUser);
		intent.putExtra("type", 1);
		startActivityForResult(intent, REQUEST_ADD_FRIEND);
		getActivitySafe().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
    
    private void onInvite() {
    	
		Intent intent = new Intent(getActivitySafe(), InviteToPlayerActivity.class);
		intent.putExtra("user", mObdarexUser);
		startActivityForResult(intent, REQUEST_INVITE);
		getActivitySafe().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
	
	/**
	 * Replaces the card with the next one. The item id comes from the response, and the owner
	 * becomes the obdarex id, so later image and user lookups target the new owner.
	 */
	private void loadNext() {
		
		((MainActivity)getActivitySafe()).showProgress(true);
		
		GetExploreGame getExplore = new GetExploreGame(getActivitySafe(), mCard.getNextItemId(), 0, null);
		getExplore.setListener(new APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				
				if (getActivitySafe() != null) {
					((MainActivity)getActivitySafe()).showProgress(false);
					
					GetExploreGame getExplore = (GetExploreGame)method;
					if (getExplore.hasError() || getExplore.getResult() == null) {
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								loadNext();
								
							}
						});
					}
					else {
						String itemId = getExplore.getItemId();
						
						mCard = getExplore.getResult();
						mCard.setObdarexId(mCard.getItemOwner());
						mCard.setItemId(itemId);
						
						// A card with questions restarts the quiz in place: both flippers are
						// emptied, the owner is cleared so sendAnswers refetches it, the overlay
						// is hidden and the image is reloaded for the new owner.
						if (mCard.getQuestionsCount() > 0) {
							resizeUI(getView());
							
							mQuestions.removeAllViews();
							mAnswers.removeAllViews();
							mObdarexUser = null;
							updateHeader();
							getView().findViewById(R.id.game_results_overlay).setVisibility(View.GONE);
							
							int cardWidth = (int)((float)ViewUtils.getScreenSize(getActivity()).x * 0.43f);
							String imageURL = Globals.getInstance().getUserImage(getActivity(), mCard.getObdarexId(), 
									mCard.getImageURL(), cardWidth);
							ImageLoader.with(getActivity().getApplicationContext()).load(imageURL).error(R.drawable.placeholder_pic).into(mBgImage);
							mCurrQuestion = -1;
							
							try {
								switchToNextQuestion();
							}
							catch (Exception e) {
								Logger.l(e);
								((MainActivity)getActivity()).onBackPressed();
							}
						}
						else {
							// A card without questions shows its stored answers and title at once;
							// the null item makes onSendAnswersDone use the full answer board.
							onSendAnswersDone(null, 
				    				mCard.getPlayedAnswers(), 
				    				mCard.getPlayedTitle());
						}
					}
				}
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
		getExplore.call();
	}

	/**
	 * Stores the fetched item under ARG_FEED_ITEM, because loadUserDetailsAndFinish reads the item
	 * from the arguments. A null item only hides the progress indicator.
	 */
	private void loadFeedItemForPlayedCard(String itemId) {
		
		((MainActivity)getActivitySafe()).showProgress(true);
		
		GetFeedItem getItem = new GetFeedItem(getActivity(), itemId);
		getItem.setListener(new APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				
				((MainActivity)getActivitySafe()).showProgress(false);
				
				GetFeedItem get = (GetFeedItem)method;
				FeedItem item = get.getItem();
				if (item != null) {
					getArguments().putParcelable(ARG_FEED_ITEM, item);
					loadUserDetailsAndFinish();
				}
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
		getItem.call();
	}
	
	/**
	 * The progress indicator shown by prepareBubbleScreen stays up until this call ends, so the
	 * two requests appear as one wait.
	 */
	private void loadMyBubblesAndStartBubble(final String itemId) {
		
		GetItemBubbles get = new GetItemBubbles(getActivitySafe(), itemId);
		get.setListener(new APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				if (getActivitySafe() != null) {
					((MainActivity)getActivity()).showProgress(false);
					if (method.hasError()) {
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								loadMyBubblesAndStartBubble(itemId);
							}
						});
					}
					else {
						GetItemBubbles get = (GetItemBubbles)method;
						// Both the available options and the user's existing bubbles for this item
						// go to the bubble screen, which needs mObdarexUser for the target id.
						startBubbleScreen(itemId, get.getBubbleOptions(), get.getBubbleItems());
					}
				}
			}
			
			@Override
			public void onCancelled() {
			}
		});
		get.call();
	}
	
	private void startBubbleScreen(String exploreId, ArrayList<BubbleOption> options, ArrayList<BubbleOption> myBubbles) {

		try {
			Intent intent = new Intent(getActivitySafe(), BubbleGameActivity.class);
			intent.putExtra("send_bubbles", true);
			intent.putExtra("existing_bubbles", myBubbles);
			intent.putExtra("bubbles", options);
			intent.putExtra("obdarex_id", mObdarexUser.getObdarexId());
			intent.putExtra("explore_id", exploreId);
			intent.putExtra("send_bubbles", true);
			// Its result comes back as REQUEST_BUBBLE, so onActivityResult refreshes the feed's
			// work item.
			startActivityForResult(intent, REQUEST_BUBBLE);
			getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}
		catch (Exception e) {
			Logger.l(e);
		}

	}
	
	/**
	 * The bubble items are keyed by the profile's explore id, so the profile must load before the
	 * bubbles are fetched.
	 */
	private void prepareBubbleScreen(final String obdarexId) {
		
		((MainActivity)getActivity()).showProgress(true);
		
		GetProfile getProfile = new GetProfile(getActivity(), obdarexId);
		getProfile.setListener(new APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				
				if (getActivity() != null) {
					GetProfile gp = (GetProfile)method;
					if (gp.hasError()) {
						((MainActivity)getActivity()).showProgress(false);
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								prepareBubbleScreen(mCard.getObdarexId());
							}
						});
					}
					else {
						loadMyBubblesAndStartBubble(gp.getResponse().getExploreId());
					}
				}
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
		getProfile.call();
	}
	
	private void loadProfile(String obdarexId) {
		
		((MainActivity)getActivity()).showProgress(true);
		
		GetProfile getProfile = new GetProfile(getActivity(), obdarexId);
		getProfile.setListener(new APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				
				if (getActivity() != null) {
					((MainActivity)getActivity()).showProgress(false);
					GetProfile gp = (GetProfile)method;
					if (gp.hasError()) {
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								loadProfile(mCard.getObdarexId());
							}
						});
					}
					else {
						onLoadProfileDone(gp.getResponse());
					}
				}
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
		getProfile.call();
	}
	
	private void loadTalk(String obdarexId) {
		
		((MainActivity)getActivity()).showProgress(true);
		
		GetProfile getProfile = new GetProfile(getActivity(), obdarexId);
		getProfile.setListener(new APIMethodListener() {
			
			@Override
			public void onPreCall() {
				
			}
			
			@Override
			public void onPostCall(APIMethod method) {
				
				if (getActivity() != null) {
					((MainActivity)getActivity()).showProgress(false);
					GetProfile gp = (GetProfile)method;
					if (gp.hasError()) {
						showDefaultErrorMessage(new Runnable() {
							
							@Override
							public void run() {
								loadTalk(mCard.getObdarexId());
							}
						});
					}
					else {
						try {
							// The profile response is re-parsed as JSON into an InboxItem for the
							// talk screen; if parsing fails nothing opens, and the progress
							// indicator is already hidden.
							InboxItem inbox = new InboxItem(new JSONObject(gp.getResponse().toString()));
							switchToFragment(TalkFragment.newInstance(inbox, 
									ProfileFragment.class.getName(), ObdarexFragment.class.getName(), null));
						}
						catch (JSONException e) {
						}
					}
				}
			}
			
			@Override
			public void onCancelled() {
				
			}
		});
		getProfile.call();
	}
	
	private void onLoadProfileDone(ObdarexProfile profile) {
		
		switchToFragment(ContactDetailsFragment.newInstance(profile));
	}
	
	private void finishSingleQuestionGame(LayoutInflater inflater, ObdarexAnswer answer) {
    	
		View view = inflater.inflate(R.layout.view_explore_game_done_single, null);
    	// The result view takes the answers flipper's current pixel size so it fills the page it
    	// replaces.
    	view.setLayoutParams(new LinearLayout.LayoutParams(mAnswers.getWidth(), mAnswers.getHeight()));
    	
    	TextView title = (TextView)view.findViewById(R.id.result_title);
    	title.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.COND_BOLD));
    	TextView qText = (TextView)view.findViewById(R.id.result_q_text);
    	qText.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
    	TextView aText = (TextView)view.findViewById(R.id.result_a_text);
    	aText.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BOLD));
    	ImageView icon = (ImageView)view.findViewById(R.id.result_icon);
    	// mPlayed picks the "already" wording for replays; correctness picks the colour and the
    	// tick or cross in both cases.
    	if (mPlayed) {
    	
    		if (answer.isCorrect()) {
    			title.setText(R.string.you_already_got_it_right);
    			title.setTextColor(getActivity().getResources().getColor(R.color.light_blue_1));
    			icon.setImageResource(R.drawable.answer_result_v);
    		}
    		else {
    			title.setText(R.string.you_already_got_it_wrong);
    			title.setTextColor(getActivity().getResources().getColor(R.color.red));
    			icon.setImageResource(R.drawable.answer_result_x);
    		}
    	}
    	else {
	    	if (answer.isCorrect()) {
	    		title.setText(R.string.you_got_it);
	    		title.setTextColor(getActivity().getResources().getColor(R.color.light_blue_1));
	    		icon.setImageResource(R.drawable.answer_result_v);
	    	}
	    	else {
	    		title.setText(R.string.oops);
	    		title.setTextColor(getActivity().getResources().getColor(R.color.red));
	    		icon.setImageResource(R.drawable.answer_result_x);
	    	}
    	}
    	qText.setText(answer.getDescription() + ":");
    	if (answer.isCorrect()) {
    		aText.setText(answer.getCorrectAnswer());
    	}
    	else {
    		// A wrong answer shows the correct one in bold, a regular "not", then the user's
    		// answer in bold. E.g. "PARIS" and "ROME" give "PARIS\nnot ROME", normalStart 5 and
    		// normalEnd 10, so the spans cover 0–5, 5–10 and 10–14.
    		String text = answer.getCorrectAnswer();
    		int normalStart = text.length();
    		text += "\nnot ";
    		int normalEnd = text.length();
    		text += answer.getAnswer();
    		
    		SpannableStringBuilder ssb = new SpannableStringBuilder(text);
    		CustomTypefaceSpan bold1 =  new CustomTypefaceSpan("", 
    				FontUtils.getFont(getActivitySafe(), FontUtils.Font.BOLD));
    		ssb.setSpan(bold1, 0, normalStart, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    		CustomTypefaceSpan normal =  new CustomTypefaceSpan("", 
    				FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
    		ssb.setSpan(normal, normalStart, normalEnd, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    		CustomTypefaceSpan bold2 =  new CustomTypefaceSpan("", 
    				FontUtils.getFont(getActivitySafe(), FontUtils.Font.BOLD));
    		ssb.setSpan(bold2, normalEnd, text.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    		aText.setText(ssb);
    	}
    	
    	mAnswers.addView(view);
	}

	/**
	 * Fills up to four result rows in order; answers past the fourth are not shown, and unused
	 * rows are made invisible so the row layout stays fixed.
	 */
	private void finishGame(LayoutInflater inflater, ArrayList<ObdarexAnswer> answers) {
    	
    	if (getActivity() != null) {
	    	View view = inflater.inflate(R.layout.view_explore_game_done, null);
	    	view.setLayoutParams(new LinearLayout.LayoutParams(
	    			LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	    	
	    	int answerViewsIds[] = {R.id.answer_1, R.id.answer_2, R.id.answer_3, R.id.answer_4};
			for (int i = 0; i < answerViewsIds.length; ++i) {
				View answerView = view.findViewById(answerViewsIds[i]);
				if (i < answers.size()) {
					ObdarexAnswer a = answers.get(i);
					TextView questionTitle = (TextView)answerView.findViewById(R.id.question_title);
					questionTitle.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
					questionTitle.setText(a.getTitle());
					TextView questionAnswer = (TextView)answerView.findViewById(R.id.question_answer);
					questionAnswer.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
					questionAnswer.setText(a.getCorrectAnswer().toUpperCase());
					
					ImageView resultIcon = (ImageView)answerView.findViewById(R.id.result_icon);
					View answerLayout = answerView.findViewById(R.id.my_answer_layout);
					if (a.isCorrect()) {
						// The "my answer" row is hidden but keeps its space when correct, so rows
						// stay aligned.
						answerLayout.setVisibility(View.INVISIBLE);
						resultIcon.setImageResource(R.drawable.answer_result_v);
					}
					else {
						resultIcon.setImageResource(R.drawable.answer_result_x);
				
						TextView label = (TextView)answerLayout.findViewById(R.id.my_answer_label);
						label.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
						TextView answer = (TextView)answerLayout.findViewById(R.id.my_answer);
						answer.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
						answer.setText(a.getAnswer().toUpperCase());
					}
					
					View inCommon = answerView.findViewById(R.id.in_common);
					if (!a.isShared()) {
						inCommon.setVisibility(View.INVISIBLE);
					}
					else if (Pref.getPrefBoolean("answer_in_Cmmon_tip_showed") == false) {
						Pref.setPrefBoolean("answer_in_Cmmon_tip_showed", true);
						showInCommonTip(answerView);
					}
				}
				else {
					answerView.setVisibility(View.INVISIBLE);
				}
			}
		
			mAnswers.addView(view);
    	}
	}
    
    private void showInCommonTip(View view) {
    	
    	View sideTip = view.findViewById(R.id.side_tip);
    	TextView sideTipText = (TextView)sideTip.findViewById(R.id.tip_text);
    	sideTipText.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
    	TextView sideTipGotIt = (TextView)sideTip.findViewById(R.id.got_it);
    	sideTipGotIt.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.COND_BOLD));
		sideTipGotIt.setLineSpacing(-20f, 1f);
		// The tag gives the shared click handler the tip of this row, so "got it" hides only that
		// row's tip.
		sideTipGotIt.setTag(sideTip);
		sideTipGotIt.setOnClickListener(new SafeOnClickListener() {
	         
            @Override
            public void handleOnClick(View v) {
            	((View)v.getTag()).setVisibility(View.GONE);
            }
        });
    	sideTip.setVisibility(View.VISIBLE);
    }
}
