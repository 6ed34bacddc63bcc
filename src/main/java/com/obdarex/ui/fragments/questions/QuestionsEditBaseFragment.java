/*
 * Drives an editor screen for one question: it shows the question title and category styling,
 * keeps the answer and up to three wrong answers in a QuestionData, and on save sends them to the
 * server, optionally after securing Facebook publish permission. A copy of the data, taken at
 * construction and refreshed after each successful save, is compared with the live data on back
 * press to decide whether to offer a save prompt. Subclasses supply how wrong answers are edited
 * and may override preSave to copy their own inputs into the data first. Save and delete both
 * finish by passing a QuestionEditResult to setResumeFragmentData and then popping back through
 * the activity.
 */
package com.obdarex.ui.fragments.questions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.data.Question;
import com.obdarex.api.data.QuestionData;
import com.obdarex.api.data.QuestionsCategory;
import com.obdarex.api.methods.FBForceCache;
import com.obdarex.api.methods.GetGlobals;
import com.obdarex.api.methods.obdarex.GetShareUrl;
import com.obdarex.api.methods.user.DeleteQuestionData;
import com.obdarex.api.methods.user.SetQuestionData;
import com.obdarex.api.methods.user.UpdateToken;
import com.obdarex.ui.BaseActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.fragments.feed.FeedItemUpdater;
import com.obdarex.ui.fragments.settings.BaseEditFragment;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.lorlalia.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Concrete editors implement onEditWrongAnswer; the layout must provide the question view, the
 * false_answers container with answer_1 to answer_3, and the remove and share views looked up in
 * onViewCreated.
 */
public abstract class QuestionsEditBaseFragment extends BaseEditFragment {

    // data from previous fragments
    private QuestionsCategory mQuestionsCategory;
    private Question mQuestion;
    private QuestionData mData;
    /**
     * Snapshot of mData used only for change detection; it stays null if no data was passed or
     * copying failed, and then back press never prompts.
     */
    private QuestionData mInitialData;
    /**
     * Set together with mFeedItem through setFeedItemUpdater; updateFeedItem acts only when this
     * is non-null.
     */
    private FeedItemUpdater mFeedItemUpdater;
    private FeedItem mFeedItem;

    private View mFalseAnswersContainer;

    /**
     * Built by doSave after a successful save and passed to setResumeFragmentData.
     */
    private QuestionEditResult mQuestionEditResult;

    /**
     * Holds the three wrong-answer views, with each index matching the QuestionData wrong-answer
     * slot; a slot is either a plain TextView or a ViewGroup holding an R.id.edit child.
     */
    private View[] mFalseAnswers;
    /**
     * Set once the user declines to save, so the back press sent again afterwards passes without a
     * second prompt.
     */
    private boolean mIgnoreChange;

    private int mGetShareURLTry;
    /**
     * When true, a save first goes through the Facebook permission check before the server call;
     * it starts true only in the challenge category.
     */
    private boolean mShareOnFacebook;

    /**
     * True while handling the result of a permission request, so a still-missing permission shows
     * a retry dialog instead of asking again at once.
     */
    private boolean mRetruendFromFacebookPermission;

    public QuestionsEditBaseFragment(QuestionsCategory questionsCategory, Question question,
            QuestionData data) {
        super();
        mQuestionsCategory = questionsCategory;
        mData = data;
        // Copying may throw; the failure is only logged and mInitialData stays null.
        if (mData!=null) {
            try {
                mInitialData = new QuestionData(mData);
            } catch (Exception ex) {
                Logger.l(ex);
            }
        }
        mQuestion = question;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView question = (TextView) view.findViewById(R.id.question);
        question.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));
        // The category colour is applied first so the header keeps a background if the globals
        // lookup below fails.
        question.setBackgroundColor(mQuestionsCategory.getColor());
        question.setTextColor(0xffffffff);
        question.setText(mQuestion.getTitle().toUpperCase());
        // The categories global list is indexed by category ID, and each entry's value is a JSON
        // object whose bg_color and title replace the defaults; with 5 entries, catId 2 reads
        // entry 2, while catId 7 is skipped and the defaults stay.
        ArrayList<GlobalString> categoriesGlobals = Globals.getInstance().getList("categories");
        int catId = mQuestionsCategory.getCategoryID();
        if ((categoriesGlobals!=null)&&(catId>=0)&&(catId<categoriesGlobals.size())) {
            try {
                JSONObject cat = new JSONObject(categoriesGlobals.get(catId).mValue);
                String bgColorStr = cat.optString("bg_color");
                // Color.parseColor throws on an empty or malformed string; the catch then logs it,
                // keeps the earlier colour and skips setting the title.
                int color = Color.parseColor(bgColorStr);
                question.setBackgroundColor(color);
                String title = cat.optString("title");
                getHeader().setTitle(title, false);                
            } catch (Exception ex) {
                Logger.l(ex);
            }
        }

        // false answers
        mFalseAnswersContainer = view.findViewById(R.id.false_answers);
        FontUtils.setFontForChilds((ViewGroup) mFalseAnswersContainer, FontUtils.Font.REGULAR);
        // The container stays hidden unless at least one stored wrong answer is found in the loop
        // below.
        showFalseAnswers(false);
        boolean hasFalseAnswers = false;
        mFalseAnswers = new View[3];
        int [] falseViewIds = { R.id.answer_1, R.id.answer_2, R.id.answer_3 };
        for (int i=0; i<falseViewIds.length; i++) {
            mFalseAnswers[i] = mFalseAnswersContainer.findViewById(falseViewIds[i]);
            // The tag stores the slot index so onEditWrongAnswer can tell which of the three views
            // was clicked.
            mFalseAnswers[i].setTag(i);
            mFalseAnswers[i].setOnClickListener(new SafeOnClickListener() {
                
                @Override
                public void handleOnClick(View v) {
                    onEditWrongAnswer(v);
                }
            });
            // Reads slot i from the data, so the wrong-answers array must have at least three
            // entries.
            String falseAnswer = mData.getWrongAnswers()[i];
            if (!StringUtils.isEmpty(falseAnswer)) {
                hasFalseAnswers = true;
                // setWrongAnswer also writes the value back into mData, which is why clearDirty
                // runs at the end of this method.
                setWrongAnswer(i, falseAnswer);
            }
        }
        ((TextView)view.findViewById(R.id.false_answers_title)).setTypeface(
                FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));
        View removeQuestion = view.findViewById(R.id.remove_question);
        removeQuestion.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                onRemoveQuestion();
            }
        });
        
        // challenge category
        if (4==mQuestionsCategory.getCategoryID()) {
            removeQuestion.setVisibility(View.GONE);
            view.findViewById(R.id.share_and_remove_line).setVisibility(View.VISIBLE);
            
            view.findViewById(R.id.share_on_facebook).setOnClickListener(new SafeOnClickListener() {
                @Override
                public void handleOnClick(View v) {
                    toggleShare(v);
                }
            });
            
            view.findViewById(R.id.challange_remove_question).setOnClickListener(new SafeOnClickListener() {
                @Override
                public void handleOnClick(View v) {
                    onRemoveQuestion();
                }
            });
            mShareOnFacebook = true;
        }
        if (hasFalseAnswers) {
            showFalseAnswers(true);
        }
        // Everything written while filling the views was loaded data, not user edits.
        mData.clearDirty();
    }

    @Override
    public boolean onBackPressed() {
        boolean shouldShowDialog;
        // Lets the subclass copy pending input into mData before the comparison; the return value
        // is ignored here.
        preSave();

        boolean hasChanged = false;
        // Without a snapshot hasChanged stays false, so back always goes through.
        if (mInitialData!=null) {
            String initAnswer = mInitialData.getAnswer();
            // Null and empty are treated alike, so a null answer compared with "" does not count
            // as a change.
            if (initAnswer==null) {
                initAnswer = "";
            }
            String currAnswer = mData.getAnswer();
            if (currAnswer==null) {
                currAnswer = "";
            }
            if (initAnswer.equals(currAnswer)) {
                hasChanged = false;
            } else {
                hasChanged = true;
            }

            if (!hasChanged) {
                // Stops at the first slot that differs; the bound comes from the current data's
                // array, and the snapshot is indexed the same way.
                for (int i=0; (!hasChanged)&&(i<mData.getWrongAnswers().length); i++) {
                    String initial = mInitialData.getWrongAnswers()[i];
                    if (initial==null) {
                        initial = "";
                    }
                    String curr = mData.getWrongAnswers()[i];
                    if (curr==null) {
                        curr = "";
                    }
                    if (initial.equals(curr)) {
                        hasChanged = false;
                    } else {
                        hasChanged = true;
                    }
                }
            }
        }
        // Returning true tells the caller that this back press was consumed while the dialog is
        // open.
        shouldShowDialog = hasChanged&&(!mIgnoreChange);
        if (shouldShowDialog) {
            mData.clearDirty(); // in case we did change but the user pressed "don't save" - next time we will not care
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.wait_a_second);
            builder.setMessage(R.string.did_you_want_to_save_your_changes);
            // The positive button is the decline choice: it sets mIgnoreChange and sends back
            // through the activity again, which reaches this method and now returns false.
            builder.setPositiveButton(R.string.nope, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mIgnoreChange = true;
                    ((BaseActivity) getActivity()).onBackPressed();
                }
            });
            // Saving follows the normal onSave path, which pops back on its own once the server
            // confirms.
            builder.setNegativeButton(R.string.save, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onSave();
                }
            });
            builder.show();
        }
        return shouldShowDialog;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the Facebook session only when one is active; the pref makes
        // the next granted check refresh the token through UpdateToken, and the flag enables the
        // retry dialog if permission is still missing.
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(getActivity(), requestCode, resultCode, data);
            Pref.setPrefBoolean("send_update_token", true);
            mRetruendFromFacebookPermission = true;
            checkPublishPermission(Session.getActiveSession());
        }
    }

    /**
     * mFeedItem is used without its own null check, so itemToUpdate must be non-null whenever
     * listener is.
     */
    public void setFeedItemUpdater(FeedItemUpdater listener, FeedItem itemToUpdate) {
        mFeedItemUpdater = listener;
        mFeedItem = itemToUpdate;
    }

    @Override
    protected void updateHeader() {
        // Rebuilds the header from scratch: Save action, notification count, the category name as
        // title, and a back button.
        getHeader().clear();
        getHeader().showActionTextButton(true, R.string.save, new SafeOnClickListener() {
            
            @Override
            public void handleOnClick(View v) {
                onSave();
            }
        });
        getHeader().showNotificationCount(true);

        getHeader().setTitle(getQuestionType(), false);
        getHeader().showBackButton(true, new SafeOnClickListener() {
            @Override
            public void handleOnClick(final View v) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });
    }

    // user answered a question -> if the question is signed to update the feed we set the feed item action
    // text to Got It!
    protected void updateFeedItem() {
        // Returns quietly when no updater was set.
        if (mFeedItemUpdater!=null) {
            mFeedItem.setActionText("Got It!");
            mFeedItemUpdater.updateFeedItem(mFeedItem);
        }
    }

    /**
     * Receives the clicked wrong-answer view; its tag is an Integer slot index from 0 to 2.
     */
    protected abstract void onEditWrongAnswer(View view);

    /**
     * Runs before both the back-press comparison and saving; a subclass returning false stops
     * onSave.
     */
    protected boolean preSave() {
        return true;
    }

    protected void onSave() {
        if (preSave()) {
            // Only ViewGroup slots hold an edit field to read; plain TextView slots are skipped
            // and keep whatever setWrongAnswer stored.
            for (int i=0; i<mFalseAnswers.length; i++) {
                if (mFalseAnswers[i] instanceof ViewGroup) {
                    EditText edit = (EditText) ((ViewGroup) mFalseAnswers[i]).findViewById(R.id.edit);
                    String text = edit.getText().toString();
                    // The text is stored before the empty check, so slots before an empty one are
                    // already written when the method returns; the first empty field is flagged
                    // and saving stops.
                    getData().setWrongAnswer(i, text);
                    if (TextUtils.isEmpty(text)) {
                        markEditError((CustomEditText) edit, true);
                        return;
                    }
                }
            }
            // When isValid is false, nothing further happens and no message is shown here.
            if (getData().isValid()) {
                if (mShareOnFacebook) {
                    Session session = Session.getActiveSession();
                    // A session that exists but is not opened is replaced by one opened from
                    // cache, which can be null.
                    if ((session==null)||(!session.isOpened())) {
                        session = Session.openActiveSessionFromCache(getActivity());
                    }
                    if (session!=null) {
                        checkPublishPermission(session);
                    }
                } else {
                    doSave();
                }
            }
        }
    }

    protected void onRemoveQuestion() {
        // Removal is allowed only while the stored question count is above 4: with 5 questions the
        // delete goes ahead, with 4 the error message is shown.
        if (canRemoveQuestion()) {
            doRemoveQuestion();
        } else {
            showErrorMessage(R.string.whoa_there, R.string.you_cant_have_less_than_4_q);
        }
    }

    protected Question getQuestion() {
        return mQuestion;
    }

    protected QuestionData getData() {
        return mData;
    }

    protected String getAnswer() {
        return getData().getAnswer();
    }

    protected void showFalseAnswers(boolean show) {
        // GONE rather than INVISIBLE, so the hidden container takes no layout space.
        mFalseAnswersContainer.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    protected View getWrongAnswerView(int index) {
        return mFalseAnswers[index];
    }

    /**
     * Writes to the data first and then to the view: a TextView slot gets the text directly,
     * otherwise its R.id.edit child does.
     */
    protected void setWrongAnswer(int index, String value) {
        mData.setWrongAnswer(index, value);
        if (mFalseAnswers[index] instanceof TextView) {
            ((TextView) mFalseAnswers[index]).setText(value);
        } else {
            View edit = mFalseAnswers[index].findViewById(R.id.edit);
            ((TextView) edit).setText(value);
            // For autocomplete fields, any open suggestion list is closed and the error mark is
            // cleared.
            if (edit instanceof AutoCompleteTextView) {
                ((AutoCompleteTextView) edit).dismissDropDown();
                markEditError((EditText) edit, false);
            }
        }
    }

    /**
     * Get the globals from the server for the given list - UI can override
     * onPrepareValuesDone to be called with the answer from the server
     * @param listName - the name of the list to get
     */
    protected void prepareValues(final String listName) {
        ((MainActivity) getActivity()).showProgress(true);
        ArrayList<String> keys = new ArrayList<String>();
        keys.add(listName);
        GetGlobals getGlobals = new GetGlobals(getActivity(), keys);
        getGlobals.setListener(new APIMethod.APIMethodListener() {

            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                // Callbacks can arrive after the fragment has detached, so nothing runs without an
                // activity.
                if (getActivity()!=null) {
                    ((MainActivity) getActivity()).showProgress(false);
                    // A failed fetch backs out through this fragment's own onBackPressed, which
                    // may raise the save prompt instead of leaving.
                    if (method.hasError()) {
                        // error from GetGlobals
                        onBackPressed();
                    } else {
                        GetGlobals g = (GetGlobals) method;
                        // Only one list was requested, so only the first result is read.
                        GetGlobals.GlobalsStringsResult result = g.getStrings().get(0);
                        String[] types = { result.mType };
                        @SuppressWarnings("unchecked")
                        ArrayList<GlobalString>[] strings = new ArrayList[] { result.mStrings };
                        // updateLists takes parallel arrays of list types and contents, here one
                        // pair; the hash is stored under "hash_" plus the list type.
                        Globals.getInstance().updateLists(types, strings);
                        Pref.setPrefString("hash_" + result.mType, result.mHash);
                        onPrepareValuesDone(getView(), result);
                    }
                }
            }
            @Override
            public void onCancelled() {
            }
        });
        getGlobals.call();
    }

    /**
     * Empty by default; subclasses override it to fill their views from the fetched list.
     */
    protected void onPrepareValuesDone(View view, GetGlobals.GlobalsStringsResult result) {
    }

    /**
     * Sends the question, its data and the share flag; on failure the spinner is cleared and an
     * error shown, leaving the user on this screen.
     */
    private void doSave() {
        ((MainActivity) getActivity()).showProgress(true);
        SetQuestionData set = new SetQuestionData(getActivity(), mQuestion, mData, mShareOnFacebook);
        set.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                if (getActivity()!=null) {
                    if (method.hasError()) {
                        ((MainActivity) getActivity()).showProgress(false);
                        showErrorMessage(R.string.error, R.string.question_edit_error);
                    } else {
                        // Refreshing the snapshot means a later back press sees no change and does
                        // not prompt.
                        mData.clearDirty();
                        try {
                            mInitialData = new QuestionData(mData);
                        } catch (Exception ex) {
                            Logger.l(ex);
                        }
                        updateFeedItem();
                        // The count grows only for a question that did not exist before: editing
                        // an existing one leaves 5 at 5, while saving a new one takes 4 to 5.
                        Pref.setPrefInt(Pref.MY_QUESTIONS_COUNT, Pref.getPrefInt(Pref.MY_QUESTIONS_COUNT) + (mQuestion.isExists() ? 0 : 1));
                        SetQuestionData setMethod = (SetQuestionData) method;
                        mQuestionEditResult = new QuestionEditResult();
                        mQuestionEditResult.mQuestionType = mQuestion.getType();
                        mQuestionEditResult.mExists = true;
                        // The challenge flag comes from the server response, not from the local
                        // category.
                        mQuestionEditResult.mChallenge = setMethod.isChallenge();
                        setResumeFragmentData(mQuestionEditResult);
                        Logger.l("update on resume after question save: challenge: "+mQuestionEditResult.mChallenge);
                        ((MainActivity) getActivity()).showProgress(false);
                        ((BaseActivity) getActivity()).onBackPressed();
                    }
                }
            }

            @Override
            public void onCancelled() {
            }
        });
        set.call();
    }

    /**
     * Flips the flag and swaps the checkbox icon on the clicked row's text child; onSave reads the
     * flag, and doSave sends it with SetQuestionData.
     */
    private void toggleShare(View v) {
        TextView text = (TextView) v.findViewById(R.id.share_on_facebook_text);
        if (mShareOnFacebook) {
            mShareOnFacebook = false;
            text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.post_check_disable, 0, 0, 0);
        } else {
            mShareOnFacebook = true;
            text.setCompoundDrawablesWithIntrinsicBounds(R.drawable.post_check, 0, 0, 0);
        }
    }

    private void preapreShareURL(final String itemId) {
        Logger.l("preapreShareURL: "+itemId);
        GetShareUrl getShareURL = new GetShareUrl(getActivity(), itemId);
        getShareURL.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                Logger.l("preapreShareURL - onPostCall, try="+mGetShareURLTry);
                if (getActivity()!=null) {
                    String shareImageURL = null;
                    if (!method.hasError()) {
                        GetShareUrl getShareURL = (GetShareUrl) method;
                        shareImageURL = getShareURL.getShareURL();
                    }
                    if (!TextUtils.isEmpty(shareImageURL)) {
                        Logger.l("image ready");
                        mQuestionEditResult.mShareImageURL = shareImageURL;
                        setResumeFragmentData(mQuestionEditResult);
                        getSessionAndForceCache(shareImageURL);
                    } else {
                        Logger.l("not ready");
                            mGetShareURLTry++;
                            if (mGetShareURLTry>4) {
                                // something went wrong
                                mGetShareURLTry = 0;
                                ((MainActivity) getActivity()).showProgress(false);
                                showErrorMessage(R.string.error, R.string.question_edit_error);
                            } else {
                                getView().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (getActivity()!=null) {
                                            preapreShareURL(itemId);
                                        }
                                    }
                                }, 500);
                            }
                        }
                }
            }

            @Override
            public void onCancelled() {
            }
        });
        getShareURL.call();
    }

    private void getSessionAndForceCache(String imageURL) {
        if (Session.getActiveSession()==null) {
            Session.openActiveSessionFromCache(getActivity());
            if (Session.getActiveSession()==null) {
                ((MainActivity) getActivity()).showProgress(false);
                showErrorMessage(R.string.error, R.string.question_edit_error);
            } else {
                forceCacheInFB(imageURL, Session.getActiveSession().getAccessToken());
            }
        } else {
            forceCacheInFB(imageURL, Session.getActiveSession().getAccessToken());
        }
    }

    private void forceCacheInFB(String imageURL, String token) {
        FBForceCache fbCacher = new FBForceCache(getActivity(), imageURL, token);
        fbCacher.setListener(new APIMethod.APIMethodListener() {
            
            @Override
            public void onPreCall() {
            }
            
            @Override
            public void onPostCall(APIMethod method) {
                if (getActivity()!=null) {
                    onForceCacheDone();
                }
            }
            @Override
            public void onCancelled() {
            }
        });
        fbCacher.call();
    }

    private void onForceCacheDone() {
        ((MainActivity) getActivity()).showProgress(false);
        ((BaseActivity) getActivity()).onBackPressed();
    }
    
    private String getQuestionType() {
        return mQuestionsCategory.getCategoryName();
    }

    private boolean canRemoveQuestion() {
        return Pref.getPrefInt("my_questions_count")>4;
    }

    private void doRemoveQuestion() {
        ((MainActivity) getActivity()).showProgress(true);
        // Deletes by question type; on failure, the retry offered by the default error runs this
        // whole method again, spinner included.
        DeleteQuestionData set = new DeleteQuestionData(getActivity(), mQuestion.getType());
        set.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                if (getActivity()!=null) {
                    ((MainActivity) getActivity()).showProgress(false);
                    if (method.hasError()) {
                        showDefaultErrorMessage(new Runnable() {
                            
                            @Override
                            public void run() {
                                doRemoveQuestion();
                            }
                        });
                    } else {
                        // Mirrors the save count: only a question that existed is subtracted, so 5
                        // becomes 4, while a question never saved leaves the count unchanged.
                        Pref.setPrefInt(Pref.MY_QUESTIONS_COUNT, Pref.getPrefInt(Pref.MY_QUESTIONS_COUNT) - (mQuestion.isExists() ? 1 : 0));
                        QuestionEditResult qer = new QuestionEditResult();
                        qer.mQuestionType = mQuestion.getType();
                        // Marks the result as a deletion, unlike the save result, which sets it
                        // true.
                        qer.mExists = false;
                        setResumeFragmentData(qer);
                        ((BaseActivity) getActivity()).onBackPressed();
                    }
                }
            }

            @Override
            public void onCancelled() {
            }
        });
        set.call();
    }

    /**
     * Asks the Graph API for the user's permissions and looks for publish_actions with status
     * granted; either outcome goes to finishCheckPermission, while a missing response or graph
     * object shows the save error instead.
     */
    private void checkPublishPermission(Session session) {
        ((MainActivity) getActivity()).showProgress(true);
        Request.newGraphPathRequest(session, "me/permissions", new Request.Callback() {
            @Override
            public void onCompleted(Response response) {
                if ((response!=null)&&(response.getGraphObject()!=null)) {
                    JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
                    if (data!=null) {
                        try {
                            for (int i=0; i<data.length();i++) {
                                JSONObject p = data.optJSONObject(i);
                                if (p!=null) {
                                    String name = p.optString("permission");
                                    if ((name!=null)&&(name.equals("publish_actions"))) {
                                        String status = p.optString("status");
                                        if ((status!=null)&&(status.equals("granted"))) {
                                            finishCheckPermission(true);
                                            return;
                                        }
                                    }
                                }
                            }
                        } catch (Exception ex) {}
                    }
                    // A parse failure and an absent entry both end here as not granted.
                    finishCheckPermission(false);
                } else if (getActivity()!=null) {
                    ((MainActivity) getActivity()).showProgress(false);
                    showErrorMessage(R.string.error, R.string.question_edit_error);
                }
            }
        }).executeAsync();
    }
    
    /**
     * Continues a save once the permission result is known: with permission it saves, without it
     * it asks Facebook or offers a retry; with no activity it only resets the flag.
     */
    private void finishCheckPermission(boolean hasPermission) {
        if (getActivity()==null) {
            mRetruendFromFacebookPermission = false;
            return;
        }
        ((MainActivity) getActivity()).showProgress(false);
        if (hasPermission) {
            // The pref is set in onActivityResult, so after a new login the token goes to the
            // server before the question; it is cleared only when UpdateToken succeeds, and if
            // that call fails, only the spinner is hidden and the question is not saved.
            if (Pref.getPrefBoolean("send_update_token")) {
                ((MainActivity) getActivity()).showProgress(true);
                UpdateToken updateToken = new UpdateToken(getActivity(), Session.getActiveSession().getAccessToken());
                updateToken.setListener(new APIMethod.APIMethodListener() {
                    @Override
                    public void onPreCall() {
                    }
                    @Override
                    public void onPostCall(APIMethod method) {
                        if (getActivity()!=null) {
                            ((MainActivity) getActivity()).showProgress(false);
                            if (!method.hasError()) {
                                Pref.setPrefBoolean("send_update_token", false);
                                doSave();
                            }
                        }
                    }
                    @Override
                    public void onCancelled() {
                    }
                });
                updateToken.call();
            } else {
                doSave();
            }
        } else {
            // make sure we have activity - the session check takes time and sometimes when we get here there is no activity
            if (getActivity()!=null) {
                // Only a check started from onActivityResult sees this true, so the first attempt
                // asks for permission directly and a repeat failure shows the dialog.
                if (mRetruendFromFacebookPermission) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(R.string.could_not_post_to_fb);
                    builder.setPositiveButton(R.string.try_again, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Asks Facebook again for publish_actions; Cancel just closes the
                            // dialog and leaves the question unsaved.
                            Session.NewPermissionsRequest newPermissionsRequest =  new Session.NewPermissionsRequest(
                                    getActivity(), Arrays.asList("publish_actions"));
                            Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });
                    builder.show();
                } else {
                    // Built with this fragment, so the permission result comes back to
                    // onActivityResult above, which runs the check again.
                    Session.NewPermissionsRequest newPermissionsRequest =  new Session.NewPermissionsRequest(
                            this, Arrays.asList("publish_actions"));
                    Session.getActiveSession().requestNewPublishPermissions(newPermissionsRequest);
                }
            }
        }
        // Cleared on every path, so only the check that directly follows a permission result can
        // show the retry dialog.
        mRetruendFromFacebookPermission = false;
    }

    /**
     * Outcome of a save or delete passed to setResumeFragmentData: the question type, whether it
     * now exists, and whether the server marked it a challenge.
     */
    public class QuestionEditResult {
        public boolean mExists;
        public boolean mChallenge;
        public int mQuestionType;
        public String mShareImageURL;
    }
}
