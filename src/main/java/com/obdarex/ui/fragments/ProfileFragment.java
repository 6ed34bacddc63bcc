/*
 * Shows one profile on a fragment screen and runs the actions offered there. onCreateView reads
 * the parcelled profile from the arguments and picks one of five layout builders from its view
 * state. The full layout embeds a details card that flips back and forth with a flip variant.
 * Message and bubble actions either go straight to the talk screen or bubble game, or first launch
 * an add-contact activity whose result returns through onActivityResult. Server calls for the
 * explore game, block, reload and invite run through APIMethod listeners and update the view or
 * the contacts store when they finish.
 */
package com.obdarex.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.ContactsManager;
import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexProfile;
import com.obdarex.api.data.ObdarexUser;
import com.obdarex.api.data.Contact;
import com.obdarex.api.data.InboxItem;
import com.obdarex.api.data.PackCard;
import com.obdarex.api.methods.obdarex.GetExploreGame;
import com.obdarex.api.methods.obdarex.GetProfile;
import com.obdarex.api.methods.obdarex.Invite;
import com.obdarex.api.methods.user.SetBlocked;
import com.obdarex.ui.AddContactToBubbleActivity;
import com.obdarex.ui.AddContactToTalkActivity;
import com.obdarex.ui.BaseActivity;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.BubbleGameActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.fragments.obdarex.ObdarexFragment;
import com.obdarex.ui.fragments.obdarex.ProfileDetailsFlipFragment;
import com.obdarex.ui.fragments.obdarex.ProfileDetailsFragment;
import com.obdarex.ui.fragments.talk.TalkFragment;
import com.obdarex.utils.AnimationFactory;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the profile and the root view in fields so that later callbacks can reach views after
 * onCreateView returns. These callbacks are activity results, API responses and flip clicks, so
 * onCreateView must run before any of them uses mView or mProfile.
 */
public class ProfileFragment extends BaseFragment {

    /**
     * Bundle keys written by newInstance and read back in onCreateView; changing one side alone
     * breaks the lookup.
     */
    private static final String ARG_PROFILE = "profile";
    private static final String ARG_SHOW_BUBBLE_THANKS = "show_bubble_thanks";

    /**
     * Request code for the bubble game; onActivityResult reads the returned int array only under
     * this code.
     */
    private static final int REQUEST_BUBBLES = 1;
    private static final int REQUEST_BLOCKED = 2;

    /**
     * Set from the arguments in onCreateView; every handler below reads the view state, friendship
     * status and ids from it.
     */
    private ObdarexProfile mProfile;
    private OnRequestNewGameListener mOnRequestNewGameListener;
    /**
     * Set only when the full layout has neither interests nor about text and
     * shouldShowMessageButton holds; otherwise null, and onActivityResult falls back to looking up
     * R.id.message in mView.
     */
    private ImageView mMessageButton;
    /**
     * Frame holding the details card; flipDetailsFragment treats its child at index 0 as the card
     * currently shown.
     */
    private FrameLayout mDetails;
    private View mView;

    /**
     * Listener from the latest onMessageClick or onBubbleClick call, possibly null; notified when
     * an add-contact activity returns OK while the friendship status is not 3.
     */
    private OnAddContactSentListener mOnAddContactSentListener;
    /**
     * When set, startBubble calls it with a null view instead of launching the bubble game here;
     * reloadProfile copies it into the replacement fragment.
     */
    private View.OnClickListener mOnBubbleClickListener;
    private OnRelationshipChangeListener mOnAddContact;
    private ContactsManager mCM;
    /**
     * Bubble values returned by the bubble game and sent back as the existing_bubbles extra on the
     * next launch; null until the first OK result.
     */
    private int[] mBubbledValues;

    /**
     * Same as the two-argument factory with the bubble thanks panel turned off.
     */
    public static ProfileFragment newInstance(ObdarexProfile profile) {
        return ProfileFragment.newInstance(profile, false);
    }

    /**
     * Puts the profile, as a Parcelable, and the thanks flag into the fragment arguments, which
     * the framework keeps when it recreates the fragment, rather than into fields.
     */
    public static ProfileFragment newInstance(ObdarexProfile profile, boolean showBubbleThanks) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PROFILE, profile);
        args.putBoolean(ARG_SHOW_BUBBLE_THANKS, showBubbleThanks);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives the pack card built by startGame; if unset, a successful game fetch ends without
     * further effect.
     */
    public void setOnRequestNewGameListener(
            OnRequestNewGameListener onRequestNewGameListener) {
        mOnRequestNewGameListener = onRequestNewGameListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Requires the arguments set by newInstance; without them getArguments returns null and
        // this line throws.
        mProfile = getArguments().getParcelable(ARG_PROFILE);
        mCM = ((App) getActivitySafe().getApplication()).getContactsManager();

        View view;
        // View states 1 and 2 both get the empty layout; 5, 4 and 6 each get their own layout, and
        // any other value, such as 0 or 3, falls through to createFullView.
        if (2 != mProfile.getProfileViewState()
                && 1 != mProfile.getProfileViewState()) {
            if (5 == mProfile.getProfileViewState()) {
                view = createBannedView(inflater, container);
            } else if (4 == mProfile.getProfileViewState()) {
                view = createBlockedView(inflater, container);
            } else if (6 == mProfile.getProfileViewState()) {
                view = createVoterView(inflater, container);
            } else {
                view = createFullView(inflater, container);
            }
        } else {
            view = createEmptyView(inflater, container, mProfile.getFirstName());
        }

        // The thanks panel is applied on top of whichever layout was chosen, looking up
        // R.id.full_view and R.id.bubble_thanks inside it.
        if (getArguments().getBoolean(ARG_SHOW_BUBBLE_THANKS)) {
            showBubbleThankdView(view, mProfile.getFirstName());
        }

        ((App) getActivitySafe().getApplication()).trackScreen("Profile");
        // Stored so that onActivityResult, showFirstBubbleThankYou and the flip methods can find
        // child views later.
        mView = view;
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the friendship status in the held profile is already 3, the talk screen opens at
        // once. Otherwise the message button is greyed out and the sent listener fires. In both
        // cases the relationship listener then gets the profile id.
        if (MainActivity.REQUEST_ADD_CONTACT_TO_TALK == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (3 == mProfile.getFriendshipStatus()) {
                    switchToTalk();
                } else {
                    // mMessageButton exists only in the placeholder branch of the full layout;
                    // otherwise the top-level R.id.message view is disabled if the current layout
                    // contains one.
                    if (mMessageButton != null) {
                        mMessageButton.setEnabled(false);
                        mMessageButton.setImageResource(R.drawable.message_icon_disable);
                    } else {
                        ImageView msgBtn = (ImageView) mView.findViewById(R.id.message);
                        if (msgBtn != null) {
                            msgBtn.setEnabled(false);
                            msgBtn.setImageResource(R.drawable.message_icon_disable);
                        }
                    }

                    if (mOnAddContactSentListener != null) {
                        mOnAddContactSentListener.onAddContactSent();
                    }
                }
                if (mOnAddContact != null) {
                    mOnAddContact.onRelationshipChange(mProfile.getObdarexId());
                }
            }
        } else if (MainActivity.REQUEST_ADD_CONTACT_TO_BUBBLE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                if (3 == mProfile.getFriendshipStatus()) {
                    startBubble();
                } else if (mOnAddContactSentListener != null) {
                    mOnAddContactSentListener.onAddContactSent();
                }
                if (mOnAddContact != null) {
                    mOnAddContact.onRelationshipChange(mProfile.getObdarexId());
                }
            }
        } else if (REQUEST_BUBBLES == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // The values are stored before onReturnFromBubble runs, so a later startBubble
                // passes them back to the game.
                mBubbledValues = data.getIntArrayExtra("result_bubbles");
                onReturnFromBubble();
            }
        }
        // The base class still receives every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void setOnBubbleClickListener(View.OnClickListener onClickListener) {
        mOnBubbleClickListener = onClickListener;
    }

    public void setOnAddContact(OnRelationshipChangeListener onAddContact) {
        mOnAddContact = onAddContact;
    }

    /**
     * State 1 updates the current empty layout in place. Any other state fetches the profile
     * again, and that fetch replaces this fragment only if the server now reports state 1.
     */
    public void onReturnFromBubble() {
        if (1 == mProfile.getProfileViewState()) {
            showFirstBubbleThankYou();
        } else {
            reloadProfile();
        }
    }

    /**
     * Records the listener, which is null when called from this class's own buttons. It then
     * either asks to add the contact first or opens the talk screen directly, as decided by
     * shouldShowConnectPopup.
     */
    public void onMessageClick(OnAddContactSentListener onAddContactSent) {
        mOnAddContactSentListener = onAddContactSent;
        ((App) getActivitySafe().getApplication()).trackScreen("TextMessagingFromProfile");

        if (shouldShowConnectPopup()) {
            showAddToTalkMessage();
        } else {
            switchToTalk();
        }
    }

    /**
     * Records the listener and goes straight to startBubble without any connect-prompt check.
     */
    public void onBubbleClick(OnAddContactSentListener onAddContactSent) {
        mOnAddContactSentListener = onAddContactSent;
        startBubble();
    }

    /**
     * Cases 0 and 5 share one return. For example, state 2 with friendship 5 gives true, state 0
     * with friendship 1 gives false, and any state other than 0 or 2 gives false whatever the
     * friendship.
     */
    private boolean shouldShowConnectPopup() {
        int viewState = mProfile.getProfileViewState();
        int friendshipStatus = mProfile.getFriendshipStatus();
        Logger.l("shouldShowConnectPopup: state=" + viewState + ", friendshipStatus=" + friendshipStatus);
        if (viewState == 0 || 2 == viewState) {
            switch (friendshipStatus) {
                case 0:
                case 5:
                    return true;
            }
        }

        return false;
    }

    private View createEmptyView(LayoutInflater inflater, ViewGroup container, String firstName) {
        View view = inflater.inflate(R.layout.frag_profile_empty, container, false);
        // The height is 60% of the screen height, truncated by the int cast; for example 0.6 ×
        // 1920 = 1152 px.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , 0);
        lp.height = (int) (0.6f * ViewUtils.getScreenSize(getActivitySafe()).y);
        view.setLayoutParams(lp);

        TextView noOneFeedbacked = (TextView) view.findViewById(R.id.no_one_feedbacked);
        noOneFeedbacked.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
        // Every X in the resource string is replaced by the trimmed first name; a null first name
        // throws here.
        String text = view.getContext().getString(R.string.want_to_see_x_full_profile).replace("X", firstName.trim());
        noOneFeedbacked.setText(text);

        TextView beTheFirst = (TextView) view.findViewById(R.id.be_the_first_text);
        beTheFirst.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.COND_BOLD));
        // Gender 1 swaps in a different call-to-action text; other values keep the layout's
        // default text.
        if (1 == mProfile.getGender()) {
            beTheFirst.setText(R.string.play_her_card);
        }
        TextView bubbleButton = (TextView) view.findViewById(R.id.bubble);
        bubbleButton.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View clickedView) {
                startGame();
            }
        });

        return view;
    }

    /**
     * Shows the progress indicator, then fetches the explore game for the profile's explore id;
     * the callback hides the progress indicator and hands a usable pack to the new-game listener.
     */
    private void startGame() {
        ((MainActivity) getActivitySafe()).showProgress(true);

        GetExploreGame getExplore = new GetExploreGame(getActivitySafe(), mProfile.getExploreId(), 0, null);
        getExplore.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                // The response can arrive after the fragment has left its activity; in that case
                // nothing is touched.
                if (getActivitySafe() != null) {
                    ((MainActivity) getActivitySafe()).showProgress(false);
                    GetExploreGame getExplore = (GetExploreGame) method;
                    if (!getExplore.hasError() && getExplore.getResult() != null) {
                        PackCard pc = getExplore.getResult();
                        // Only a pack that has not expired and has at least one question is
                        // forwarded, stamped with this profile's ids; any other successful result
                        // is dropped without a message.
                        if (!pc.isExpired() && pc.getQuestionsCount() > 0) {
                            pc.setObdarexId(mProfile.getObdarexId());
                            pc.setItemId(mProfile.getExploreId());
                            if (mOnRequestNewGameListener != null) {
                                mOnRequestNewGameListener.onRequestNewGame(pc);
                            }
                        }
                    } else {
                        // An error or a null result shows the default error message with a retry
                        // action that repeats the whole fetch through startGame.
                        showDefaultErrorMessage(new Runnable() {
                            @Override
                            public void run() {
                                startGame();
                            }
                        });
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
     * An outside bubble listener takes priority. Otherwise the bubble game is started for a result
     * under REQUEST_BUBBLES, with the profile ids, send_bubbles false and the previous bubble
     * values. An exception while launching is logged and does not propagate.
     */
    private void startBubble() {
        if (mOnBubbleClickListener != null) {
            mOnBubbleClickListener.onClick(null);
        } else {
            try {
                if (ObdarexUser.isAFriend(mProfile.getObdarexId(), mProfile.getFriendshipStatus())) {
                }

                Intent intent = new Intent(getActivitySafe(), BubbleGameActivity.class);
                intent.putExtra("obdarex_id", mProfile.getObdarexId());
                intent.putExtra("explore_id", mProfile.getExploreId());
                intent.putExtra("send_bubbles", false);
                intent.putExtra("existing_bubbles", mBubbledValues);
                startActivityForResult(intent, REQUEST_BUBBLES);
                // Replaces the default activity transition with a fade; the call must directly
                // follow the activity start to apply to it.
                getActivitySafe().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            } catch (Exception e) {
                Logger.l(e);
            }
        }
    }

    /**
     * Works on mView, which must be the empty layout: hides the prompt and the bubble button and
     * replaces the call-to-action text.
     */
    private void showFirstBubbleThankYou() {
        TextView noOneFeedbacked = (TextView) mView.findViewById(R.id.no_one_feedbacked);
        noOneFeedbacked.setVisibility(View.GONE);

        TextView beTheFirst = (TextView) mView.findViewById(R.id.be_the_first_text);
        beTheFirst.setText(R.string.first_bubble_thanks);

        TextView bubbleButton = (TextView) mView.findViewById(R.id.bubble);
        bubbleButton.setVisibility(View.GONE);
    }

    /**
     * Same 60%-of-screen height as the other fixed layouts; sets fonts and texts only, and wires
     * no actions.
     */
    private View createBlockedView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.frag_profile_blocked, container, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , 0);
        lp.height = (int) (0.6f * ViewUtils.getScreenSize(getActivitySafe()).y);
        view.setLayoutParams(lp);

        TextView beTheFirst = (TextView) view.findViewById(R.id.title);
        beTheFirst.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.COND_BOLD));
        beTheFirst.setText(R.string.this_profile_is_blocked);

        TextView noOneFeedbacked = (TextView) view.findViewById(R.id.message);
        noOneFeedbacked.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
        noOneFeedbacked.setText(R.string.use_settings_to_manage___blocked_users);

        return view;
    }

    /**
     * Uses FrameLayout parameters, unlike the LinearLayout ones in the other fixed-height layouts.
     * Texts replace X with the untrimmed first name, and the message text is upper-cased.
     */
    private View createVoterView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.frag_profile_voter, container, false);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT
                , 0);
        lp.height = (int) (0.6f * ViewUtils.getScreenSize(getActivitySafe()).y);
        view.setLayoutParams(lp);

        TextView beTheFirst = (TextView) view.findViewById(R.id.title);
        beTheFirst.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
        beTheFirst.setText(getActivitySafe().getString(R.string.invite_profile_title).replace("X", mProfile.getFirstName()));

        TextView message = (TextView) view.findViewById(R.id.message);
        message.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.COND_BOLD));
        message.setText(getActivitySafe().getString(R.string.invite_profile_msg).replace("X", mProfile.getFirstName()).toUpperCase());

        TextView inviteSentTitle = (TextView) view.findViewById(R.id.invite_sent_title);
        inviteSentTitle.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.COND_BOLD));
        inviteSentTitle.setText(R.string.invite_sent_title);

        TextView inviteSentMessage = (TextView) view.findViewById(R.id.invite_sent_message);
        inviteSentMessage.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
        inviteSentMessage.setText(getActivitySafe().getString(R.string.invite_sent_message).replace("X", mProfile.getFirstName()));

        View invite = view.findViewById(R.id.invite);
        ((TextView) invite).setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
        // The root view is stored as the button's tag so that the click handler can reach both
        // layers through the clicked view itself.
        invite.setTag(view);
        invite.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View clickedView) {
                // The invite call has no listener, and the layers switch straight away, so the
                // sent layer shows whatever the call's outcome.
                Invite invite = new Invite(clickedView.getContext(), mProfile.getObdarexId());
                invite.call();
                View root = (View) clickedView.getTag();
                root.findViewById(R.id.send_layer).setVisibility(View.GONE);
                root.findViewById(R.id.invite_sent_layer).setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    /**
     * Sets fonts only; the texts come from the layout itself.
     */
    private View createBannedView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.frag_profile_sys_blocked, container, false);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT
                , 0);
        lp.height = (int) (0.6f * ViewUtils.getScreenSize(getActivitySafe()).y);
        view.setLayoutParams(lp);

        TextView titleTop = (TextView) view.findViewById(R.id.title_top);
        titleTop.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
        TextView beTheFirst = (TextView) view.findViewById(R.id.title);
        beTheFirst.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.COND_BOLD));

        return view;
    }

    /**
     * Hides full_view and shows bubble_thanks inside the given root. It reuses bubble_thanks's
     * existing FrameLayout parameters and sets their height to 60% of the screen. The first name
     * is inserted with String.format rather than the X replacement used elsewhere.
     */
    private void showBubbleThankdView(View root, String firstName) {
        root.findViewById(R.id.full_view).setVisibility(View.GONE);

        View view = root.findViewById(R.id.bubble_thanks);
        view.setVisibility(View.VISIBLE);

        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) view.getLayoutParams();
        lp.height = (int) (0.6f * ViewUtils.getScreenSize(getActivitySafe()).y);
        view.setLayoutParams(lp);


        TextView noOneFeedbacked = (TextView) view.findViewById(R.id.no_one_feedbacked);
        noOneFeedbacked.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
        noOneFeedbacked.setText(String.format(getActivitySafe().getString(R.string.x_send), firstName));

        TextView beTheFirst = (TextView) view.findViewById(R.id.be_the_first_text);
        beTheFirst.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.SEMI_BOLD));
    }

    /**
     * Screens 800 px tall or less get 40 dp of extra top padding. Interests are joined with " ; ",
     * so [a, b, c] becomes "a ; b ; c".
     */
    private View createFullView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.frag_profile, container, false);
        if (ViewUtils.getScreenSize(getActivitySafe()).y <= 800) {
            view.setPadding(0, ViewUtils.dipToPixels(getActivitySafe(), 40), 0, 0);
        }

        initDetailsFragments(view);

        TextView intresetTitle = (TextView) view.findViewById(R.id.intreset_title);
        intresetTitle.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.BOLD));
        TextView intrestsValue = (TextView) view.findViewById(R.id.intrests_value);
        intrestsValue.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));

        String[] interests = mProfile.getInterests();
        if (interests != null && interests.length > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < interests.length; i++) {
                sb.append(interests[i]);
                if (i < interests.length - 1) {
                    sb.append(" ; ");
                }
            }
            intrestsValue.setText(sb.toString());

            // With interests present, the about section uses its own dedicated title and value
            // views.
            initAbout(view, null, null);
        } else {
            String about = mProfile.getAbout();

            // No interests and no about text: the placeholder with its own message button appears
            // only when shouldShowMessageButton holds, and the interest and about rows are all
            // hidden.
            if (TextUtils.isEmpty(about)) {
                View emptyView = view.findViewById(R.id.empty_intresets_and_about);
                if (shouldShowMessageButton()) {
                    emptyView.setVisibility(View.VISIBLE);
                    TextView emptyText = (TextView) emptyView.findViewById(R.id.empty_text);
                    emptyText.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
                    emptyText.setText(String.format(getActivitySafe().getString(R.string.send_x_a_message),
                            mProfile.getFirstName()));
                    mMessageButton = (ImageView) emptyView.findViewById(R.id.empty_message);

                    mMessageButton.setOnClickListener(new SafeOnClickListener() {
                        @Override
                        public void handleOnClick(View v) {
                            onMessageClick(null);
                        }
                    });

                    if (2 == mProfile.getFriendshipStatus()
                            || 5 == mProfile.getFriendshipStatus()) {
                        mMessageButton.setEnabled(false);
                        mMessageButton.setImageResource(R.drawable.message_icon_disable);
                    }
                } else {
                    emptyView.setVisibility(View.GONE);
                }
                ((View) intresetTitle.getParent()).setVisibility(View.GONE);
                intrestsValue.setVisibility(View.GONE);
                view.findViewById(R.id.i_am_title).setVisibility(View.GONE);
                view.findViewById(R.id.i_am_value).setVisibility(View.GONE);

            } else {
                initAbout(view, intresetTitle, intrestsValue);
                view.findViewById(R.id.i_am_title).setVisibility(View.GONE);
                view.findViewById(R.id.i_am_value).setVisibility(View.GONE);
            }

        }

        // Runs after the interest and about sections, whichever branch was taken, so the top
        // message button is always wired or hidden.
        initMessageButton(view);

        // Disables the button and greys its text at once, sends the block request, and shows a
        // confirmation dialog without waiting for the server. The OK button only closes the
        // dialog.
        view.findViewById(R.id.block).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View clickedView) {
                clickedView.setEnabled(false);
                ((TextView) clickedView).setTextColor(getActivitySafe().getResources().getColor(R.color.text_gray));
                onBlockUser();

                AlertDialog.Builder builder = new AlertDialog.Builder(clickedView.getContext());
                builder.setTitle(R.string.this_profile_is_now_blocked);
                builder.setMessage(R.string.use_settings_to_manage_blocked_users);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //nothing
                    }
                });

                builder.show();
            }
        });
        // The block button stays visible only for registration status 3 or 4 on a profile that is
        // not local; INVISIBLE keeps its space in the layout.
        int registrationStatus = mProfile.getRegistrationStatus();
        if (4 != registrationStatus
                && 3 != registrationStatus) {
            view.findViewById(R.id.block).setVisibility(View.INVISIBLE);
        }

        if (mProfile.isLocal()) {
            view.findViewById(R.id.block).setVisibility(View.INVISIBLE);
        }

        return view;
    }

    /**
     * On success the contact is looked up by the id held in the method, marked blocked, and
     * written back as a one-element list. With no stored contact nothing changes locally, and
     * errors are ignored.
     */
    private void onBlockUser() {
        SetBlocked set = new SetBlocked(getActivitySafe(), mProfile.getObdarexId(), true);
        set.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {

            }

            @Override
            public void onPostCall(APIMethod method) {
                if (!method.hasError()) {
                    SetBlocked sb = (SetBlocked) method;
                    Contact c = mCM.getContact(sb.getObdarexId());
                    if (c != null) {
                        c.block();
                        ArrayList<Contact> contacts = new ArrayList<>();
                        contacts.add(c);
                        mCM.insert(contacts);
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
     * Shows the activity's loading view during the call. On success, a new fragment with the
     * thanks panel replaces this one only when the reloaded profile has view state 1; otherwise
     * the screen stays as it was.
     */
    private void reloadProfile() {
        getActivitySafe().findViewById(R.id.loading).setVisibility(View.VISIBLE);
        GetProfile getProfile = new GetProfile(getActivitySafe(), mProfile.getObdarexId());
        getProfile.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {

            }

            @Override
            public void onPostCall(APIMethod method) {
                getActivitySafe().findViewById(R.id.loading).setVisibility(View.GONE);

                GetProfile gp = (GetProfile) method;
                if (!gp.hasError()) {
                    ObdarexProfile bf = gp.getResponse();
                    if (1 == bf.getProfileViewState()) {
                        ProfileFragment fragment = ProfileFragment.newInstance(bf, true);
                        fragment.setOnBubbleClickListener(mOnBubbleClickListener);
                        reloadFragment(fragment);
                    }
                }
            }

            @Override
            public void onCancelled() {

            }
        });
        getProfile.call();
    }

    /**
     * A null title or value means the dedicated about rows are used; callers may pass the interest
     * rows instead. Both views are hidden when the about text is empty and shown with the text
     * otherwise.
     */
    private void initAbout(View view, TextView title, TextView iAmValue) {
        if (title == null) {
            title = (TextView) view.findViewById(R.id.i_am_title);
        }
        title.setText(R.string.i_am);
        title.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.BOLD));
        if (iAmValue == null) {
            iAmValue = (TextView) view.findViewById(R.id.i_am_value);
        }
        iAmValue.setTypeface(FontUtils.getFont(getActivitySafe(), FontUtils.Font.REGULAR));
        String about = mProfile.getAbout();
        if (StringUtils.isEmpty(about)) {
            title.setVisibility(View.GONE);
            iAmValue.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            iAmValue.setVisibility(View.VISIBLE);
            iAmValue.setText(about);
        }
    }

    /**
     * The top message button is wired to onMessageClick only when shouldShowMessageButton holds;
     * otherwise it becomes invisible but keeps its space.
     */
    private void initMessageButton(View view) {
        if (shouldShowMessageButton()) {
            view.findViewById(R.id.message).setOnClickListener(new SafeOnClickListener() {
                @Override
                public void handleOnClick(View v) {
                    onMessageClick(null);
                }
            });
        } else {
            view.findViewById(R.id.message).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called with the profile id after either add-contact activity returns OK, whichever branch
     * followed.
     */
    public interface OnRelationshipChangeListener {
        public void onRelationshipChange(String obdarexId);
    }

    /**
     * Receives the validated pack card built by startGame.
     */
    public interface OnRequestNewGameListener {
        public void onRequestNewGame(PackCard pack);
    }

    /**
     * Fired when an add-contact activity returns OK but the friendship status is not yet 3.
     */
    public interface OnAddContactSentListener {
        void onAddContactSent();
    }

    /**
     * Turns the profile into an inbox item and switches to the talk fragment, passing this class's
     * name and ObdarexFragment's name. A JSON error is swallowed, so the action then does nothing.
     */
    private void switchToTalk() {
        try {
            // Builds the inbox item from the profile's string form, so ObdarexProfile.toString must
            // produce JSON this constructor accepts.
            InboxItem inbox = new InboxItem(new JSONObject(mProfile.toString()));
            switchToFragment(TalkFragment.newInstance(inbox, ProfileFragment.class.getName(),
                    ObdarexFragment.class.getName(), null));
        } catch (JSONException e) {
            // should not be thrown
        }
    }

    private boolean shouldShowMessageButton() {
        int viewState = mProfile.getProfileViewState();
        int friendshipStatus = mProfile.getFriendshipStatus();
        // True only for view state 0 with friendship status 1 or 6.
        return 0 == viewState
                && (6 == friendshipStatus
                || 1 == friendshipStatus);
    }

    /**
     * Stores this fragment on the App under profileFragment, then starts the activity through the
     * hosting activity rather than the fragment. The result is therefore delivered to the
     * activity's onActivityResult first.
     */
    private void showAddToTalkMessage() {
        ((App) getActivitySafe().getApplication()).setObject("profileFragment", this);
        Intent intent = new Intent(getActivitySafe(), AddContactToTalkActivity.class);
        intent.putExtra("profile", mProfile);
        getActivitySafe().startActivityForResult(intent, MainActivity.REQUEST_ADD_CONTACT_TO_TALK);
        getActivitySafe().overridePendingTransition(0, 0);
    }

    /**
     * Same as showAddToTalkMessage, but started from the fragment, so the result comes to this
     * fragment's onActivityResult under REQUEST_ADD_CONTACT_TO_BUBBLE.
     */
    private void showAddToBubbleMessage() {
        ((App) getActivitySafe().getApplication()).setObject("profileFragment", this);
        Intent intent = new Intent(getActivitySafe(), AddContactToBubbleActivity.class);
        intent.putExtra("profile", mProfile);
        startActivityForResult(intent, MainActivity.REQUEST_ADD_CONTACT_TO_BUBBLE);
        getActivitySafe().overridePendingTransition(0, 0);
    }

    /**
     * The details fragment is not added through a fragment transaction. Its activity is set by
     * hand, its view is built by calling onCreateView directly, and that view is added to
     * details_container. Its flip control starts the first flip.
     */
    private void initDetailsFragments(View view) {
        mDetails = (FrameLayout) view.findViewById(R.id.details);

        ProfileDetailsFragment details = ProfileDetailsFragment.newInstance(mProfile);
        details.setActivity((BaseActivity) getActivitySafe());
        details.setFlipClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                flipDetailsFromNormalToFlip();
            }
        });
        View fragView = details.onCreateView(LayoutInflater.from(getActivitySafe()), null, null);
        ViewGroup container = (ViewGroup) view.findViewById(R.id.details_container);
        container.addView(fragView);
    }

    /**
     * Removes the outgoing card from its parent when its half of the flip ends, so only the new
     * card stays in mDetails.
     */
    private class FlipAnimationListener implements Animation.AnimationListener {
        private View mFrom;

        public FlipAnimationListener(View from) {
            mFrom = from;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            ((ViewGroup) mFrom.getParent()).removeView(mFrom);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Runs the paired left-right flip between the two view ids, both halves with
     * accelerate-decelerate easing. Only the outgoing half gets the listener that removes its
     * card.
     */
    private void flipDetailsViews(int from, int to) {
        View fromView = mView.findViewById(from);
        View toView = mView.findViewById(to);
        Animation[] anim = AnimationFactory.flipAnimation(fromView, toView,
                AnimationFactory.FlipDirection.LEFT_RIGHT, 400, null);
        anim[0].setInterpolator(getActivitySafe(), android.R.anim.accelerate_decelerate_interpolator);
        anim[1].setInterpolator(getActivitySafe(), android.R.anim.accelerate_decelerate_interpolator);
        anim[0].setAnimationListener(new FlipAnimationListener(fromView));
        fromView.startAnimation(anim[0]);
        toView.startAnimation(anim[1]);
    }

    /**
     * Builds the next card under the current one. The new container takes the current card's id
     * plus one and its height, so an id of 7 gives 8. It is inserted at index 0, so the next flip
     * finds it there once the old card is removed.
     */
    private void flipDetailsFragment(Fragment fragment) {
        View prevFragmentContainer = mDetails.getChildAt(0);
        int prevHeight = prevFragmentContainer.getHeight();
        int oldId = prevFragmentContainer.getId();

        int newId = oldId + 1;

        FrameLayout container = new FrameLayout(getActivitySafe());
        container.setId(newId);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, prevHeight);
        container.setLayoutParams(lp);
        mDetails.addView(container, 0);

        // As in initDetailsFragments, the fragment's view is built by calling onCreateView
        // directly rather than through the fragment manager.
        View fragView = fragment.onCreateView(LayoutInflater.from(getActivitySafe()), null, null);
        container.addView(fragView);

        flipDetailsViews(oldId, newId);
    }

    /**
     * Each flip creates a fresh fragment whose flip control calls the opposite method, so the two
     * cards keep alternating.
     */
    private void flipDetailsFromNormalToFlip() {
        ProfileDetailsFlipFragment fragment = ProfileDetailsFlipFragment.newInstance(mProfile);
        fragment.setActivity((BaseActivity) getActivitySafe());
        fragment.setFlipClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                flipDetailsFromFlipToNormal();
            }
        });
        flipDetailsFragment(fragment);
    }

    /**
     * Mirror of flipDetailsFromNormalToFlip: builds a new normal details fragment whose flip
     * control flips back to the flip variant.
     */
    private void flipDetailsFromFlipToNormal() {
        ProfileDetailsFragment fragment = ProfileDetailsFragment.newInstance(mProfile);
        fragment.setActivity((BaseActivity) getActivitySafe());
        fragment.setFlipClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                flipDetailsFromNormalToFlip();
            }
        });
        flipDetailsFragment(fragment);
    }
}
