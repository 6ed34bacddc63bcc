/*
 * Runs a step-by-step sign-up questionnaire built from the registration items of the cached init
 * response, showing one editor fragment per item in the edit container. Next, Skip and Back move
 * mCurrFragmentIndex through the filtered list, while mMissingQuestions counts the game questions
 * still unanswered. The flow ends in onDone once that count hits zero or the list runs out. onDone
 * swaps in TermsFragment, whose start button calls startRegister. If no init response is
 * available, the activity is replaced by SplashActivity with the task cleared.
 */
package com.obdarex.ui.fragments.signup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.api.methods.user.Register;
import com.obdarex.api.methods.user.UserInit;
import com.obdarex.ui.SplashActivity;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;

import org.json.JSONObject;

public class SignUpFragment extends SignUpBaseFragment {
    private TextView mAddBackButton;
    private TextView mNextButton;
    private TextView mSkipButton;

    /**
     * True while the whole view is shifted for editing; editors read it through
     * EditModeStatusChecker, and the scroll listener in switchEditor flips it so each shift is
     * applied only once.
     */
    private boolean mInEditMode;

    /**
     * The steps actually shown, in server order, with items of question type 6 left out;
     * mCurrFragmentIndex indexes this list.
     */
    ArrayList<UserInit.UserInitResponse.RegisterationItem> mFragmentsDetails;
    private int mCurrFragmentIndex;
    /**
     * Starts at the init response's count, drops when a game question is answered with Next and
     * rises when Back returns to one that was answered; zero ends the questionnaire.
     */
    private int mMissingQuestions;
    private AddDetailsFragment mCurrFragment;
    private TextView mNextSkipDiv;
    /**
     * Only ever cancelled and cleared, in onPause.
     */
    private Register mRegister;

    public static SignUpFragment newInstance() {
        SignUpFragment f = new SignUpFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Without an init response there is nothing to ask, so the else branch restarts the app at
        // SplashActivity.
        if (getInitResponse() != null) {
            getHeader().setTitle(R.string.sign_up, false);
            getHeader().showBackButton(false, null);

            initAddActionButtons(v);

            ViewHelper.setAlpha(v.findViewById(R.id.edit_focus), 0.0f);

            mMissingQuestions = getInitResponse().getMissingQuestions();

            // Example: items of types 7, 6 and 12 give a two-step list of the type 7 and type 12
            // items.
            mFragmentsDetails = new ArrayList<>();
            ArrayList<UserInit.UserInitResponse.RegisterationItem> items = getInitResponse().getRegisterationItems();
            for (UserInit.UserInitResponse.RegisterationItem item : items)
                if (6 != item.getQuestionType())
                    mFragmentsDetails.add(item);

            // With no steps the terms screen comes at once; onDone moves the index to 1, which
            // makes Back visible, so it is hidden again here.
            if (mFragmentsDetails.isEmpty()) {
                onDone();

                mAddBackButton.setVisibility(View.GONE);
            } else {
                // Direction 0 adds no slide animation; the index is still 0 on a new fragment.
                switchEditor(mCurrFragmentIndex, 0);

                UserInit.UserInitResponse.RegisterationItem item = mFragmentsDetails.get(mCurrFragmentIndex);
                showNextSkipDiv(true, item);
            }

            ((App) getActivity().getApplication()).trackScreen("SignUp");
            ((App) getActivity().getApplication()).trackEvent("newLogin", "");
            // Tracking runs after the UI is set up, so an exception from it cannot stop the
            // sign-up screen.
            try {
                ((App) getActivity().getApplication()).trackMixpanel("RegistrationStart", new JSONObject());
            } catch (Exception ex){
                // tracking failures are ignored
            }
        } else {
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            // CLEAR_TASK together with the new activity drops every activity in the current task,
            // so Back cannot return to this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        }

        return v;
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mRegister != null) {
            mRegister.cancel();
            mRegister = null;
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.frag_signup;
    }

    @Override
    protected void onPhotoClicked() {
        getPhotoChangerPicker().showPicker();
    }

    /**
     * Scans from the current step inclusive to the end and answers true as soon as any remaining
     * item is required.
     */
    private boolean hasMoreRequiredQuestions() {
        for (int i = mCurrFragmentIndex; i < mFragmentsDetails.size(); i++)
            if (mFragmentsDetails.get(i).isRequired())
                return true;

        return false;
    }

    /**
     * Returns to the first step with no animation; when the list is empty nothing is shown, since
     * there is no editor to switch to.
     */
    @Override
    protected void restartRegister() {
        if (!mFragmentsDetails.isEmpty()) {
            mCurrFragmentIndex = 0;
            switchEditor(mCurrFragmentIndex, 0);

            UserInit.UserInitResponse.RegisterationItem item = mFragmentsDetails.get(mCurrFragmentIndex);
            showNextSkipDiv(true, item);
        }
    }

    private void initAddActionButtons(View v) {
        mAddBackButton = (TextView) v.findViewById(R.id.back);
        mAddBackButton.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));
        mAddBackButton.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                onBack();
            }
        });
        // Back starts hidden because the first step has nothing before it.
        mAddBackButton.setVisibility(View.GONE);

        mNextButton = (TextView) v.findViewById(R.id.next);
        mNextButton.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));
        mNextButton.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                onNext(false);
            }
        });

        mSkipButton = (TextView) v.findViewById(R.id.skip);
        mSkipButton.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));
        mSkipButton.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                onNext(true);
            }
        });

        mNextSkipDiv = (TextView) v.findViewById(R.id.next_skip_div);
    }

    private boolean hasSkip(UserInit.UserInitResponse.RegisterationItem item) {
        return !item.isRequired();
    }

    /**
     * With show false all three controls become INVISIBLE and keep their space, so item may be
     * null; with show true Skip and its divider are GONE for required items.
     */
    private void showNextSkipDiv(boolean show, UserInit.UserInitResponse.RegisterationItem item) {
        int visibility = show ? View.VISIBLE : View.INVISIBLE;
        mNextButton.setVisibility(visibility);
        mSkipButton.setVisibility(visibility);
        mNextSkipDiv.setVisibility(visibility);

        if (show) {
            if (hasSkip(item)) {
                mSkipButton.setVisibility(visibility);
                mNextSkipDiv.setVisibility(visibility);
            } else {
                mSkipButton.setVisibility(View.GONE);
                mNextSkipDiv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Records the skip flag on the current item; an answer is saved only on Next, and only then
     * does a game question count down.
     */
    private void onNext(boolean skipped) {
        mFragmentsDetails.get(mCurrFragmentIndex).setSkipped(skipped);
        if (!skipped)
            mCurrFragment.saveAnswer();

        UserInit.UserInitResponse.RegisterationItem answeredItem = mFragmentsDetails.get(mCurrFragmentIndex);
        if (answeredItem.isGameQuestion() && !skipped) {
            mMissingQuestions--;
            Logger.l("****      mMissingQuestions-- = " + mMissingQuestions);
        }

        // Example: with one missing question, three steps and index 0, answering a game question
        // brings the count to 0, so onDone runs even though two steps remain.
        if (mMissingQuestions != 0 && mCurrFragmentIndex + 1 < mFragmentsDetails.size()) {
            mCurrFragmentIndex++;
            mAddBackButton.setVisibility(mCurrFragmentIndex == 0 ? View.GONE : View.VISIBLE);
            switchEditor(mCurrFragmentIndex, 1);

            UserInit.UserInitResponse.RegisterationItem item = mFragmentsDetails.get(mCurrFragmentIndex);
            showNextSkipDiv(true, item);
        } else {
            onDone();
        }
    }

    /**
     * Does nothing on the first step. Stepping back onto an answered game question adds it back to
     * the missing count, so answering it again with Next keeps the total balanced.
     */
    private void onBack() {
        if (mCurrFragmentIndex > 0) {
            mCurrFragmentIndex--;
            mAddBackButton.setVisibility(mCurrFragmentIndex == 0 ? View.GONE : View.VISIBLE);
            switchEditor(mCurrFragmentIndex, -1);

            UserInit.UserInitResponse.RegisterationItem item = mFragmentsDetails.get(mCurrFragmentIndex);
            if (item.isGameQuestion() && !item.isSkipped()) {
                mMissingQuestions++;
                Logger.l("****      mMissingQuestions++ = " + mMissingQuestions);
            }

            // Next is re-enabled because the previous editor's validity listener may have left it
            // disabled.
            mNextButton.setEnabled(true);
            showNextSkipDiv(true, item);
        }
    }

    /**
     * Moves the index one past the last step, so Back from the terms screen lands on the last
     * question. Example: three steps, index 2 becomes 3; Back gives 2.
     */
    private void onDone() {
        mCurrFragmentIndex++;
        showNextSkipDiv(false, null);
        mAddBackButton.setVisibility(mCurrFragmentIndex == 0 ? View.GONE : View.VISIBLE);

        TermsFragment termsFragment = TermsFragment.newInstance();
        termsFragment.setOnStartClickListener(new TermsFragment.OnStartClickListener() {
            @Override
            public void onStartClicked() {
                startRegister();
            }
        });
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        // Uses the same container as the editors, so the terms screen takes the place of the
        // current question.
        ft.replace(R.id.edit_container, termsFragment);
        ft.commit();
    }

    /**
     * Fetches the init response from the app's object store again and restarts at SplashActivity
     * if it has gone. Otherwise it maps the item's question type to an editor, with types 3 and 4
     * both using AddMultiResultFragment, and passes the index so the editor can locate its item.
     */
    private void switchEditor(int index, int direction) {
        UserInit.UserInitResponse initResponse = (UserInit.UserInitResponse) ((App) getActivity()
                .getApplicationContext()).getObject("init_response");
        if(initResponse == null){
            Intent intent = new Intent(getActivity(), SplashActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
            getActivity().overridePendingTransition(0, 0);
        }else{
        mCurrFragment = null;
        UserInit.UserInitResponse.RegisterationItem item = mFragmentsDetails.get(index);
        switch (item.getQuestionType()) {
            case 0:
                mCurrFragment = AddProfessionFragment.newInstance(index);
                break;
            case 1:
                mCurrFragment = AddHomeTownFragment.newInstance(index);
                break;
            case 2:
                mCurrFragment = AddRelationshipFragment.newInstance(index);
                break;
            case 3:
                mCurrFragment = AddMultiResultFragment.newInstance(index);
                break;
            case 4:
                mCurrFragment = AddMultiResultFragment.newInstance(index);
                break;
            case 5:
                mCurrFragment = AddBirthdayFragment.newInstance(index);
                break;
            case 7:
                mCurrFragment = AddNameFragment.newInstance(index);
                break;
            case 12:
                mCurrFragment = AddGenderFragment.newInstance(index);
                break;
        }
        mCurrFragment.setEditModeStatusChecker(new EditModeStatusChecker() {
            @Override
            public boolean isOnEditMode() {
                return mInEditMode;
            }
        });
        // A negative size enters edit mode and a positive one leaves it; a repeat in the same mode
        // returns early, so the view is never shifted twice. Example: -200 moves the view up 200
        // pixels over 500 ms, and +200 brings it back.
        mCurrFragment.setOnEditModeScrollListener(new AddDetailsFragment.OnEditModeScrollListener() {
            @Override
            public void scrollEditArea(int size) {
                Logger.l("scrollEditArea: " + size + ", mInEditMode:" + mInEditMode);
                if (size < 0) {
                    if (mInEditMode) {
                        Logger.l("already in edit mode");
                        return;
                    }
                    mInEditMode = true;
                } else {
                    if (!mInEditMode) {
                        Logger.l("already not in edit mode");
                        return;
                    }
                    mInEditMode = false;
                }
                ViewPropertyAnimator.animate(getView()).setDuration(500).translationYBy(size).start();
            }
        });
        mCurrFragment.setOnValidInputListener(new AddDetailsFragment.OnValidInputListener() {
            @Override
            public void onInputValidChange(boolean isValid) {
                // Next simply mirrors the editor's validity.
                mNextButton.setEnabled(isValid);
            }
        });

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // Positive direction slides forward, negative slides back, and zero commits without
        // animation.
        if (direction > 0)
            ft.setCustomAnimations(R.anim.slide_in, R.anim.slide_out);
        else if (direction < 0)
            ft.setCustomAnimations(R.anim.slide_in_back, R.anim.slide_out_back);
        ft.replace(R.id.edit_container, mCurrFragment);
        ft.commit();
        }

    }

    public interface EditModeStatusChecker {
        public boolean isOnEditMode();
    }
}
