/*
 * Shows the user's profile settings and sends each change to the server. On creation it inflates
 * the layout and fetches the settings with GetSettings. When the result arrives it keeps the
 * SettingsDetails in mDetails and wires the about, gender, bubbles, privacy, game and id sections;
 * every later edit reads and updates mDetails. Each edit changes the screen and mDetails first,
 * then sends a SetSettings call with a numeric type and a string value, and that call's result is
 * only logged. Name and email edits use a child editor fragment placed in R.id.editor: it slides
 * in when inflated, slides out through finishEditMode, and is held in mCurrEditFragment, which
 * also gets back presses. Bubble choices go through an activity started for a result.
 */
package com.obdarex.ui.fragments.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.APIMethod.APIMethodListener;
import com.obdarex.api.data.BubbleOption;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.data.SettingsDetails;
import com.obdarex.api.methods.obdarex.GetItemBubbles;
import com.obdarex.api.methods.user.GetSettings;
import com.obdarex.api.methods.user.SetSettings;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.BaseFragment.OnFragmentInflatedListener;
import com.obdarex.ui.BubbleGameActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.SplashActivity;
import com.obdarex.ui.fragments.questions.QuestionsFragment;
import com.obdarex.ui.views.CustomEditText;
import com.obdarex.ui.views.CustomEditText.OnKeyboardHiddenListener;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.FontUtils.Font;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.Animator.AnimatorListener;
import com.nineoldandroids.view.ViewHelper;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class SettingsFragment extends BaseFragment{
    /**
     * Request code that onActivityResult matches to recognise the bubble activity's reply.
     */
    private static final int REQUEST_BUBBLES = 1;
    /**
     * Milliseconds used for both the slide-in and the slide-out of editor fragments.
     */
    private static final int ANIM_DURATION = 500;

    private ScrollView mScroller;

    /**
     * Server settings; null until loading succeeds. Edits write into it, so later comparisons such
     * as the about-text check see the newest values.
     */
    private SettingsDetails mDetails;

    private TextView mBubblesView;
    private CustomEditText mAbout;
    private TextView mAboutDisplay;

    private TextView mRelationship;

    private TextView mEmail;
    /**
     * The editor currently open or sliding in. prepareEditFragment sets it and finishEditMode
     * clears it as the slide-out starts, so once an editor is closing it no longer receives back
     * presses.
     */
    private BaseEditFragment mCurrEditFragment;

    private int mScrollSizeToEditMode;

    private TextView mBirthday;
    private TextView mRemoveBirthday;
    private TextView mFavTVShow;

    private TextView mProfession;
    private TextView mFavMusicBand;
    private TextView mIntresets;

    private TextView mName;
    private TextView mHometown;

    private TextView mGenderMale;
    private TextView mGenderFemale;

    /**
     * Creates the fragment with an empty arguments bundle; it needs no parameters.
     */
    public static SettingsFragment newInstance(){
        SettingsFragment fragment = new SettingsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.frag_settings, container, false);

        // The regular font is set on every child first; the section titles are later overridden
        // with semi-bold in the init methods.
        FontUtils.setFontForChilds((ViewGroup) view, Font.REGULAR);

        mScroller = (ScrollView) view.findViewById(R.id.scroller);

        // Only starts the asynchronous fetch; the views are filled in later by onLoadContentDone.
        loadContent(view);

        ((App)getActivity().getApplication()).trackScreen("Settings");
        
        return view;
    }
    
    @Override
    public boolean onBackPressed() {
        // Returns true only when an editor is open and it consumed the back press; otherwise
        // false, so the host handles it.
        return mCurrEditFragment != null && mCurrEditFragment.onBackPressed();
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful reply to the bubble request is handled; a cancelled one leaves
        // mDetails and the screen unchanged.
        if (REQUEST_BUBBLES == requestCode && Activity.RESULT_OK == resultCode){
            if (data != null){
                ArrayList<BubbleOption> bubbles = data.getParcelableArrayListExtra("result_bubbles");
                if (bubbles != null){
                    // The list is copied into an array because SettingsDetails and updateBubbles
                    // work with arrays.
                    BubbleOption[] array = new BubbleOption[bubbles.size()];
                    bubbles.toArray(array);
                    mDetails.setBubbleFeedbacks(array);
                    updateBubbles(array);
                    
                    // Only the ids go to the server. For example, chosen bubbles with ids 4 and 9
                    // become {4, 9}, and sendBubbles turns that into "4,9".
                    int[] ids = new int[array.length];
                    for (int i = 0; i < array.length; i++){
                        ids[i] = array[i].getId();
                    }
                    
                    sendBubbles(ids);
                }
            }
        }
        
        // Always passed on to super so request codes this fragment ignores still reach the base
        // handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause(){
        super.onPause();

        // Commits an unfinished about edit when leaving the screen. Before content loads, mAbout
        // is null and the call does nothing.
        onAboutEditDone();
    }

    @Override
    protected void updateHeader() {
        // Cleared first so header items set by a previous screen do not remain.
        getHeader().clear();
        getHeader().showNotificationCount(true);
        // The back button goes through the activity's onBackPressed, the same path as the hardware
        // back key.
        getHeader().showBackButton(true, new SafeOnClickListener() {

            @Override
            public void handleOnClick(View v) {
                ((MainActivity)getActivity()).onBackPressed();
            }
        });

        getHeader().setTitle(R.string.settings, false);
    }
    
    /*DATA*/
    private void loadContent(final View view) {
        // Shown here and hidden in onPostCall whether the call succeeded or failed.
        view.findViewById(R.id.loading).setVisibility(View.VISIBLE);

        GetSettings getSettings = new GetSettings(getActivity());
        getSettings.setListener(new APIMethodListener() {

            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                // The response can arrive after the fragment's view is gone; it is then ignored
                // and mDetails stays null.
                if (getView() != null) {
                    getView().findViewById(R.id.loading).setVisibility(View.GONE);
                    if (method.hasError()) {
                        // On error the scroller is not made visible here; only the success branch
                        // shows it.
                        handleLoadingError();
                    } else{
                        mScroller.setVisibility(View.VISIBLE);

                        GetSettings getSettings = (GetSettings) method;
                        // Stored before onLoadContentDone so the click handlers it wires, and
                        // onAboutEditDone, can read it.
                        mDetails = getSettings.getResult();
                        onLoadContentDone(getView(), mDetails);
                    }
                }
            }

            @Override
            public void onCancelled() {

            }
        });

        // Starts the request; the listener above runs when it completes.
        getSettings.call();
    }

    private void handleLoadingError() {



    }

    /**
     * Wires each section from the loaded details; initAbout also sets up the gender choice.
     */
    private void onLoadContentDone(View view, SettingsDetails details) {
        initAbout(view, details);
        initPrivacy(view, details);
        initGame(view, details);
        initGetyouId(view, details);
    }

    /**
     * Sets the section title font and makes the questions row open QuestionsFragment with slide
     * animations.
     */
    private void initGame(View view, SettingsDetails details) {
        TextView title = (TextView) view.findViewById(R.id.game_title);
        title.setTypeface(FontUtils.getFont(getActivity(), Font.SEMI_BOLD));

        TextView myQuestions = (TextView) view.findViewById(R.id.questions);
        myQuestions.setOnClickListener(new SafeOnClickListener() {

            @Override
            public void handleOnClick(View v) {
                switchToFragment(QuestionsFragment.newInstance(),
                        R.anim.slide_in, R.anim.slide_out);
            }
        });
    }

    /**
     * Fills the name, about text and bubbles, hooks up their editors, then sets up gender.
     */
    private void initAbout(View view, SettingsDetails details) {
        TextView title = (TextView) view.findViewById(R.id.profile_title);
        title.setTypeface(FontUtils.getFont(getActivity(), Font.SEMI_BOLD));

        mName = (TextView) view.findViewById(R.id.name);
        mName.setText(details.getFullName());

        // Tapping the name opens the name editor on top of this screen.
        mName.setOnClickListener(new SafeOnClickListener() {

            @Override
            public void handleOnClick(View v) {
                startEditName();
            }
        });


        // The about text has two views, this read-only one and the editable mAbout. Tapping this
        // one hides it, shows the editor, focuses it and raises the keyboard; onAboutEditDone
        // swaps them back.
        mAboutDisplay = (TextView) view.findViewById(R.id.about_value_display);
        mAboutDisplay.setTypeface(FontUtils.getFont(getActivity(), Font.REGULAR));
        mAboutDisplay.setText(details.getAbout());
        mAboutDisplay.setOnClickListener(new SafeOnClickListener() {

            @Override
            public void handleOnClick(View v) {
                mAboutDisplay.setVisibility(View.GONE);
                mAbout.setVisibility(View.VISIBLE);
                mAbout.requestFocus();
                ViewUtils.showKeyboard(mAbout);
            }
        });
        
        // Seeded with the same text as the display view so switching between them shows consistent
        // content.
        mAbout = (CustomEditText) view.findViewById(R.id.about_value);
        mAbout.setTypeface(FontUtils.getFont(getActivity(), Font.REGULAR));
        mAbout.setText(details.getAbout());
        // Hiding the keyboard ends the edit through the same onAboutEditDone that onPause uses.
        mAbout.setOnKeyboardHiddenListener(new OnKeyboardHiddenListener() {
            
            @Override
            public void onKeyboardHidden() {
                onAboutEditDone();
            }
        });
        // Restricts what can be typed to the listed letters, digits, space, newline and
        // punctuation; the final 0 is passed through as given.
        StringUtils.addEditorFilter(mAbout,
                "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLKMNOPQRSTUVWXYZ0123456789'-_ ()*#!?%~&^\"+=<>:;|$,.\n", 0);
        
        // Tapping the bubbles row fetches the bubble data from the server before opening the
        // bubble activity.
        mBubblesView = (TextView) view.findViewById(R.id.bubbles);
        mBubblesView.setTypeface(FontUtils.getFont(getActivity(), Font.REGULAR));
        mBubblesView.setOnClickListener(new SafeOnClickListener() {
            
            @Override
            public void handleOnClick(View v) {
                loadMyBubblesAndStartBubble();       
            }
        });
        // updateBubbles handles null and empty lists by showing the add prompt.
        updateBubbles(details.getBubbleFeedbacks());

        initGender(view, details);
    }
    
    /**
     * Commits an about edit: swaps back to the display view, writes the text into mDetails, hides
     * the keyboard, and sends it only if it changed. A null old value counts as empty, so clearing
     * an unset about sends nothing. Because mDetails is updated first, a second call, for example
     * keyboard hide and then onPause, finds no change and sends nothing.
     */
    private void onAboutEditDone(){
        if (mAbout != null && mAbout.getText() != null){
            String text = mAbout.getText().toString();
            String oldAbout = mDetails.getAbout();
            if (oldAbout == null){
                oldAbout = "";
            }
            mAboutDisplay.setVisibility(View.VISIBLE);
            mAboutDisplay.setText(text);
            mAbout.setVisibility(View.GONE);
            mDetails.setAbout(text);
            ViewUtils.hideKeyboard(mAbout);
            
            if(!oldAbout.equals(text)){
                // updateAboutText reads the same text again from mAbout.
                updateAboutText();
            }
        }
    }

    /**
     * Gender is shown as two radio-style rows drawn with compound drawables. A tap flips both
     * icons at once and sends "0" for male or "1" for female.
     */
    private void initGender(View view, SettingsDetails details) {
        mGenderMale = (TextView) view.findViewById(R.id.gender_male);
        mGenderMale.setOnClickListener(new SafeOnClickListener() {

            @Override
            public void handleOnClick(View v) {
                mGenderMale.setCompoundDrawablesWithIntrinsicBounds(R.drawable.radio_on, 0, 0, 0);
                mGenderFemale.setCompoundDrawablesWithIntrinsicBounds(R.drawable.radio_off, 0, 0, 0);

                updateSettings(12, "0");
            }
        });

        mGenderFemale = (TextView) view.findViewById(R.id.gender_female);
        mGenderFemale.setOnClickListener(new SafeOnClickListener() {

            @Override
            public void handleOnClick(View v) {
                mGenderMale.setCompoundDrawablesWithIntrinsicBounds(R.drawable.radio_off, 0, 0, 0);
                mGenderFemale.setCompoundDrawablesWithIntrinsicBounds(R.drawable.radio_on, 0, 0, 0);

                updateSettings(12, "1");
            }
        });

        // A stored gender of 0 selects male; any other value selects female.
        if (details.getGender() == 0) {
            mGenderMale.setCompoundDrawablesWithIntrinsicBounds(R.drawable.radio_on, 0, 0, 0);
            mGenderFemale.setCompoundDrawablesWithIntrinsicBounds(R.drawable.radio_off, 0, 0, 0);
        } else {
            mGenderMale.setCompoundDrawablesWithIntrinsicBounds(R.drawable.radio_off, 0, 0, 0);
            mGenderFemale.setCompoundDrawablesWithIntrinsicBounds(R.drawable.radio_on, 0, 0, 0);
        }
    }

    /**
     * Wires the blocked-users row and the logout row, which asks for confirmation first.
     */
    private void initPrivacy(View view, SettingsDetails details) {
        TextView title = (TextView) view.findViewById(R.id.privacy_title);
        title.setTypeface(FontUtils.getFont(getActivity(), Font.SEMI_BOLD));

        view.findViewById(R.id.blocked).setOnClickListener(new SafeOnClickListener() {

            @Override
            public void handleOnClick(View v) {
                startEditBlocked();
            }
        });
        
        view.findViewById(R.id.logout).setOnClickListener(new SafeOnClickListener() {
            
            @Override
            public void handleOnClick(View v) {
                showLogoutAlert();
                
            }
        });
    }
    
    /**
     * Shows the user id saved in preferences. A tap copies it to the clipboard and shows a toast.
     */
    private void initGetyouId(View view, SettingsDetails details) {
        TextView title = (TextView) view.findViewById(R.id.getyou_id_title);
        title.setTypeface(FontUtils.getFont(getActivity(), Font.SEMI_BOLD));
        
        TextView getyouId = (TextView) view.findViewById(R.id.getyou_id);
        String obdarexId = Pref.getPrefString("obdarex_user_id");
        getyouId.setText(obdarexId);
        
        getyouId.setOnClickListener(new SafeOnClickListener() {
            
            @Override
            public void handleOnClick(View v) {
                // The id is read again at tap time instead of reusing the value shown when the
                // view was set up.
                String obdarexId = Pref.getPrefString("obdarex_user_id");
                
                // ClipData and android.content.ClipboardManager exist only from API 11; older
                // devices use the text-only android.text.ClipboardManager.
                if (android.os.Build.VERSION.SDK_INT < 11) {
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(obdarexId);
                } else {
                    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied Text", obdarexId);
                    clipboard.setPrimaryClip(clip);
                }
                
                Toast.makeText(getActivity(), R.string.getyou_id_copied_to_clipboard, Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    /**
     * Logout confirmation dialog. Choosing yes clears the app's cache, starts the splash screen
     * with clear-top and clear-task flags, finishes this activity and fades across.
     */
    private void showLogoutAlert(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.log_out_title);
        builder.setMessage(R.string.are_you_sure_logout);

        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((App)(getActivity().getApplication())).clearCache();
                
                Intent intent = new Intent(getActivity(), SplashActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                getActivity().startActivity(intent);
                getActivity().finish();
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        // The no button does nothing beyond the dialog's default dismissal.
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * Slides the open editor off screen, down by its height or right by its width, and lets
     * FinishEditAnimation remove it at the end. The field is cleared immediately, so back presses
     * stop going to the closing editor and a new editor can be prepared. Does nothing if no editor
     * is open.
     */
    private void finishEditMode(boolean isVerticalAnim){
        if (mCurrEditFragment != null){
            final ViewPropertyAnimator anim = ViewPropertyAnimator.animate(mCurrEditFragment.getView());
            if (isVerticalAnim){
                anim.translationY(mCurrEditFragment.getView().getHeight());
            } else {
                anim.translationX(mCurrEditFragment.getView().getWidth());
            }

            anim.setDuration(ANIM_DURATION);
            anim.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.anim.decelerate_interpolator));
            anim.setListener(new FinishEditAnimation(mCurrEditFragment));
            anim.start();

            mCurrEditFragment = null;
        }
    }

    /**
     * Keeps its own reference to the closing editor because mCurrEditFragment is already null when
     * the animation ends.
     */
    private class FinishEditAnimation implements AnimatorListener{
        private BaseFragment mFragment;

        public FinishEditAnimation(BaseFragment fragment){
            mFragment = fragment;
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }
        @Override
        public void onAnimationEnd(Animator animation) {
            // Removal is skipped if the settings view is gone. Any exception from the transaction
            // is logged instead of thrown; commit throws, for example, once the activity state has
            // been saved.
            if (getView() != null) {
                try {
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    ft.remove(mFragment);
                    ft.commit();
                } catch (Exception e) {
                    Logger.l(e);
                }
            }
        }
        @Override
        public void onAnimationCancel(Animator animation) {
        }
        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    //editName page

    private void startEditName() {
        // Current names from mDetails prefill the editor.
        String firstName = mDetails.getFirstName();
        String lastName = mDetails.getLastName();

        // Must come before the cast and the transaction below, since prepareEditFragment is what
        // sets mCurrEditFragment.
        prepareEditFragment(EditNameFragment.newInstance(firstName, lastName));
        ((EditNameFragment) mCurrEditFragment).setOnEditNameDoneListener(new EditNameFragment.OnEditNameDoneListener() {

            @Override
            public void onEditNameDone(String firstName, String lastName) {
                // Updates the label and mDetails, slides the editor down, then sends both names
                // joined by ';', for example "first;last".
                mName.setText(firstName + " " + lastName);
                mDetails.setFirstName(firstName);
                mDetails.setLastName(lastName);
                finishEditMode(true);

                updateSettings(7, firstName + ";" + lastName);
            }
        });

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // No transaction animations, because the slide-in is run by the inflated listener set in
        // prepareEditFragment.
        ft.setCustomAnimations(0, 0);
        // replace keeps a single editor in the editor container.
        ft.replace(R.id.editor, mCurrEditFragment);
        ft.commit();
    }

    /**
     * Splits on ';', drops empty pieces and joins the rest with ", ". For example, "Paris;;France"
     * becomes "Paris, France". A value StringUtils.isEmpty reports as empty is shown unchanged.
     */
    private void updateHometown(String hometown){
        if (!StringUtils.isEmpty(hometown)) {
            StringBuilder sb = new StringBuilder();
            String[] tokens = hometown.split(";");
            for (int i = 0; i < tokens.length; i++) {
                if (!StringUtils.isEmpty(tokens[i])) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }

                    sb.append(tokens[i]);
                }
            }
            hometown = sb.toString();
        }

        mHometown.setText(hometown);
    }

    /**
     * Joins the ';' pieces with ", " and keeps empty middle pieces, so "A;;B" shows "A, , B".
     * String.split drops trailing empty pieces, so "A;B;" shows "A, B".
     */
    private void updateMusicBand(String favBand){
        if (!StringUtils.isEmpty(favBand)){
            StringBuilder sb = new StringBuilder();
            String[] tokens = favBand.split(";");
            for (int i = 0; i < tokens.length; i++){
                sb.append(tokens[i]);
                if (i + 1 < tokens.length){
                    sb.append(", ");
                }

            }

            favBand = sb.toString();
        }

        mFavMusicBand.setText(favBand);
    }

    /**
     * Same joining as the music band: "X;Y" shows "X, Y", and empty input is shown unchanged.
     */
    private void updateTVShow(String tvShow){
        if (!StringUtils.isEmpty(tvShow)){
            StringBuilder sb = new StringBuilder();
            String[] tokens = tvShow.split(";");
            for (int i = 0; i < tokens.length; i++){
                sb.append(tokens[i]);
                if (i + 1 < tokens.length){
                    sb.append(", ");
                }

            }

            tvShow = sb.toString();
        }

        mFavTVShow.setText(tvShow);
    }

    /**
     * Joins interests with ", "; a null or empty array gives empty text.
     */
    private void updateIntresets(String[] intresets){
        StringBuilder sb = new StringBuilder();
        if (intresets != null && intresets.length > 0) {
            for (int i = 0; i < intresets.length; i++) {
                sb.append(intresets[i]);

                if (i + 1 < intresets.length) {
                    sb.append(", ");
                }
            }
        }

        mIntresets.setText(sb.toString());
    }

    /**
     * Looks up the label for the id in the global "relationship_status" list; an unknown id shows
     * empty text.
     */
    private void updateRelationship(int type){
        GlobalString value = Globals.getInstance().getListItemById("relationship_status", type);
        if (value != null){
            mRelationship.setText(value.getValue());
        } else {
            mRelationship.setText("");
        }
    }

    /*******Bubble*******/
    private void updateBubbles(BubbleOption[] bubbles){
        // Bubble names are joined with ';' in black text. With no bubbles, the blue add prompt is
        // shown instead.
        if (bubbles != null && bubbles.length > 0){
            mBubblesView.setTextColor(getResources().getColor(R.color.text_black));
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bubbles.length; i++){
                if (i > 0){
                    sb.append(";");
                }
                sb.append(bubbles[i].getName());
            }
            mBubblesView.setText(sb.toString());
        } else {
            mBubblesView.setTextColor(getResources().getColor(R.color.text_blue));
            mBubblesView.setText(R.string.add_bubbles);
        }
    }

    /**
     * Joins the ids with commas, for example {4, 9} becomes "4,9"; an empty array sends an empty
     * string.
     */
    private void sendBubbles(int[] bubbles){
        StringBuilder sb = new StringBuilder();
        for (int bid : bubbles){
            if (sb.length() > 0){
                sb.append(",");
            }
            sb.append(bid);
        }

        updateSettings(11, sb.toString());
    }

    /**
     * A positive millisecond time is shown as day, US English month name and year in the default
     * time zone, for example "5 March, 1990". Zero or a negative value clears the field.
     */
    private void updateBirthday(long time){
        if (time > 0){
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(time);

            String month = c.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.US);
            String text = c.get(Calendar.DAY_OF_MONTH) + " " + month + ", " + c.get(Calendar.YEAR);

            mBirthday.setText(text);
        } else {
            mBirthday.setText("");
        }
    }

    /**
     * Same pattern as the name editor, with a single email value prefilled from mDetails.
     */
    private void startEditEmail() {
        prepareEditFragment(EditEmailFragment.newInstance(mDetails.getEmail()));
        ((EditEmailFragment) mCurrEditFragment).setOnEditEmailDoneListener(new EditEmailFragment.OnEditEmailDoneListener() {

            @Override
            public void onEditEmailDone(String email) {
                // The screen and mDetails change before the request is sent; nothing restores them
                // if it fails.
                mEmail.setText(email);
                mDetails.setEmail(email);
                finishEditMode(true);

                updateSettings(8, email);
            }
        });

        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(0, 0);
        ft.replace(R.id.editor, mCurrEditFragment);
        ft.commit();
    }

    /**
     * Fetches the bubble options and the user's current bubbles for the explore id, then opens the
     * bubble activity. On error it shows the default error message with a retry that runs this
     * method again. A reply that arrives after the fragment has lost its activity is ignored.
     */
    private void loadMyBubblesAndStartBubble(){
        GetItemBubbles get = new GetItemBubbles(getActivitySafe(), mDetails.getExploreId());
        get.setListener(new APIMethodListener() {
            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                if (getActivitySafe() != null) {
                    if (method.hasError()) {
                        showDefaultErrorMessage(new Runnable() {

                            @Override
                            public void run() {
                                loadMyBubblesAndStartBubble();
                            }
                        });
                    } else {
                        GetItemBubbles get = (GetItemBubbles) method;
                        startBubbleScreen(get.getBubbleOptions(), get.getBubbleItems());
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
     * Passes the user id, the explore id, the current bubbles and the options to the bubble
     * activity. The chosen bubbles come back through onActivityResult under REQUEST_BUBBLES, where
     * this fragment sends the ids itself. Errors while starting it are logged.
     */
    private void startBubbleScreen(ArrayList<BubbleOption> options, ArrayList<BubbleOption> myBubbles){
        try {
            Intent intent = new Intent(getActivitySafe(), BubbleGameActivity.class);
            intent.putExtra("obdarex_id", Pref.getPrefString("obdarex_user_id"));
            intent.putExtra("explore_id", mDetails.getExploreId());

            intent.putExtra("send_bubbles", false);
            intent.putExtra("existing_bubbles", myBubbles);
            intent.putExtra("bubbles", options);
            intent.putExtra("send_bubbles", false);
            intent.putExtra("show_done_popup", false);
            startActivityForResult(intent, REQUEST_BUBBLES);
            getActivitySafe().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        } catch (Exception e){
            Logger.l(e);
        }
    }

    /**
     * The blocked list opens as a full fragment through switchToFragment, not in the editor
     * container.
     */
    private void startEditBlocked(){
        switchToFragment(EditBlockedFragment.newInstance());
    }

    /**
     * Makes the fragment the current editor and animates it in once its view is inflated. An empty
     * click listener keeps taps from reaching the settings underneath. Relationship and blocked
     * editors start one width to the right and slide left; all others start one height below and
     * slide up. When the slide ends, onEditReady is called.
     */
    private void prepareEditFragment(final BaseEditFragment fragment){
        mCurrEditFragment = fragment;
        mCurrEditFragment.setOnFragmentInflatedListener(new OnFragmentInflatedListener() {

            @Override
            public void onFragmentInflated(View view) {
                view.setOnClickListener(new SafeOnClickListener() {

                    @Override
                    public void handleOnClick(View v) { }
                });

                boolean sideAnim = false;
                if (mCurrEditFragment instanceof EditRelationshipFragment ||
                        mCurrEditFragment instanceof EditBlockedFragment){
                    sideAnim = true;
                }

                if (sideAnim) {
                    ViewHelper.setTranslationY(view, 0);
                    ViewHelper.setTranslationX(view, view.getWidth());
                } else {
                    ViewHelper.setTranslationY(view, view.getHeight());
                    ViewHelper.setTranslationX(view, 0);
                }
                final ViewPropertyAnimator anim = ViewPropertyAnimator.animate(view);
                if (sideAnim) {
                    anim.translationX(0);
                } else {
                    anim.translationY(0);
                }
                anim.setDuration(ANIM_DURATION);
                anim.setInterpolator(AnimationUtils.loadInterpolator(getActivity(), android.R.anim.decelerate_interpolator));
                anim.setListener(new AnimatorListener() {

                    @Override
                    public void onAnimationStart(Animator animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        mCurrEditFragment.onEditReady();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                    }
                });
                anim.start();
            }
        });
    }

    /** API **/
    private void updateSettings(int type, String value){
        // Sends one setting as a type code and string value. The result is only logged with its
        // error code, and the screen keeps the new value whatever the outcome.
        SetSettings set = new SetSettings(getActivity(), type, value);
        set.setListener(new APIMethodListener() {

            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                Logger.l("update settings done: " + method.getErrorCode());
            }

            @Override
            public void onCancelled() {
            }
        });

        set.call();
    }
    
    /**
     * Sends the about text currently in the editable view.
     */
    private void updateAboutText(){
        String about = mAbout.getText().toString();
        updateSettings(9, about);
    }
}
