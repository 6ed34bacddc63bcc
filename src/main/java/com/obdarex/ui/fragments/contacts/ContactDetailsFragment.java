/*
 * Shows one profile's details screen: a large photo, a small circular avatar, and the view of a
 * nested ProfileFragment placed in the content frame. Below these sit one or two action buttons
 * whose text and clicks depend on the profile's friendship status and registration status. The
 * profile starts out as the fragment argument, and network reloads later replace mProfile and
 * rebuild the nested content through showContent. Buttons open invite, bubble, talk and game
 * screens. Activities started for a result report back through onActivityResult, which sets a new
 * friendship status locally and redraws the button.
 */
package com.obdarex.ui.fragments.contacts;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Globals;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexProfile;
import com.obdarex.api.data.ObdarexUser;
import com.obdarex.api.data.BubbleOption;
import com.obdarex.api.data.Contact;
import com.obdarex.api.data.FeedItem;
import com.obdarex.api.data.InboxItem;
import com.obdarex.api.data.PackCard;
import com.obdarex.api.methods.obdarex.AddExploreToFeed;
import com.obdarex.api.methods.obdarex.GetItemBubbles;
import com.obdarex.api.methods.obdarex.GetProfile;
import com.obdarex.ui.AddContactToTalkActivity;
import com.obdarex.ui.BaseActivity;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.BubbleGameActivity;
import com.obdarex.ui.InviteToPlayerActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.PhotoViewActivity;
import com.obdarex.ui.fragments.ProfileFragment;
import com.obdarex.ui.fragments.obdarex.ObdarexFragment;
import com.obdarex.ui.fragments.feed.ExploreGameFragment;
import com.obdarex.ui.fragments.feed.FeedItemUpdater;
import com.obdarex.ui.fragments.talk.TalkFragment;
import com.obdarex.ui.views.ProfileImageView;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewHelper;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactDetailsFragment extends BaseFragment {
    /**
     * Request codes tell results apart in onActivityResult, so each must stay distinct from the
     * others.
     */
    private static final int REQUEST_ADD_CONTACT_TO_TALK = 10;
    private static final int REQUEST_BUBBLE = 20;
    private static final int REQUEST_INVITE = 21;
    private static final int REQUEST_ADD_TO_FRINDS = 22;

    /**
     * Bundle key written by newInstance and read back by onCreateView and showBubble.
     */
    private static final String ARG_PROFILE = "profile";
    /**
     * Kept in a field so the delayed runnable in the popup's action handler can hide the same
     * popup later.
     */
    private ViewGroup mProfileActionPopup;
    
    /**
     * Replaced by a new object when reload or refreshProfile succeeds, and its friendship status
     * is overwritten in onActivityResult.
     */
    private ObdarexProfile mProfile;
    /**
     * Read only inside the inflated callback, so showBubbleOnStart must be called before that
     * callback fires to have any effect.
     */
    private boolean mShowBubbleOnStart;
    /**
     * At most one nested ProfileFragment is held, and showContent drops the previous one before
     * making a new one.
     */
    private ProfileFragment mProfileFragment;


    /**
     * onCreateView reads the profile back from these arguments. A fragment built without this
     * factory has null arguments, and its first view creation throws.
     */
    public static ContactDetailsFragment newInstance(ObdarexProfile profile) {
        ContactDetailsFragment fragment = new ContactDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PROFILE, profile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_contact_details, container, false);

        // Each view creation resets mProfile to the argument profile, so a profile fetched by an
        // earlier reload is replaced.
        mProfile = getArguments().getParcelable(ARG_PROFILE);

        FontUtils.setFontForChilds((ViewGroup)view, FontUtils.Font.REGULAR);

        ImageView image = (ImageView) view.findViewById(R.id.image);
        // Requests the big image at 43% of the screen width, truncated to int; a 1080 px wide
        // screen gives 464.4, so 464.
        int cardWidth = (int) ((float) (ViewUtils.getScreenSize(getActivity()).x ) * 0.43f);
        String imageURL = Globals.getInstance().getUserImage(getActivity(), mProfile.getObdarexId(), null, cardWidth);
        ImageLoader.with(getActivity().getApplicationContext())
                .load(imageURL)
                .placeholder(R.drawable.placeholder_pic)
                .into(image)
        ;
        // The click handler reads the URL back from the tag because the local imageURL is
        // reassigned below for the avatar.
        image.setTag(imageURL);
        image.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                String imageURL = (String) v.getTag();
                Intent intent = new Intent(getActivity(), PhotoViewActivity.class);
                intent.putExtra("image_filename", imageURL);
                intent.putExtra("selectable", false);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });

        ProfileImageView profileImage = (ProfileImageView) view.findViewById(R.id.image_profile_circle);
        profileImage.setStroke(true);
        // Second request for the same user at size 100 for the circular avatar. It sets only an
        // error drawable, so the avatar stays empty while loading.
        imageURL = Globals.getInstance().getUserImage(getActivity(), mProfile.getObdarexId(), null, 100);
        ImageLoader.with(getActivity().getApplicationContext())
                .load(imageURL)
                .error(R.drawable.placeholder_pic)
                .into(profileImage);

        // Layout sizing and building the nested content run from this callback. The button is
        // updated only when showContent reports a viewable state.
        setOnFragmentInflatedListener(new BaseFragment.OnFragmentInflatedListener() {
            @Override
            public void onFragmentInflated(View view) {
                resizeUI(view);
                if (showContent(view)) {
                    updateAddContactButton(view, mProfile.getFriendshipStatus(), mProfile.getRegistrationStatus());
                }

                // When a bubble was asked for at start, showBubble runs 500 ms after the content
                // is built.
                if (mShowBubbleOnStart) {
                    view.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showBubble();
                        }
                    }, 500);
                }
            }
        });

        // Any tracking failure is swallowed so that view creation still returns the view.
        try {
            ((App)view.getContext().getApplicationContext()).trackMixpanel("ProfileView", new JSONObject());
        } catch (Exception e) {
        }

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch sets a friendship status that updateAddContactButton maps to a button. A
        // successful add-to-talk sets 2, which shows the sent state, and then opens the talk
        // screen.
        if (REQUEST_ADD_CONTACT_TO_TALK == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                mProfile.setFriendshipStatus(2);
                // Skips the redraw when no view exists, but switchToTalk still runs.
                if (null != getView()) {
                    updateAddContactButton(getView(), mProfile.getFriendshipStatus(), mProfile.getRegistrationStatus());
                }
                switchToTalk();
            }
        } else if (REQUEST_BUBBLE == requestCode) {
            // Reloads after the bubble screen whatever its result code, since bubbles may have
            // been sent.
            reload();
        } else if(REQUEST_INVITE == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                mProfile.setFriendshipStatus(2);
                updateAddContactButton(getView(), mProfile.getFriendshipStatus(), mProfile.getRegistrationStatus());
            }
        } else if (REQUEST_ADD_TO_FRINDS == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                // Status 6 is drawn like 1: a bubble button on top and a talk button below.
                mProfile.setFriendshipStatus(6);
                updateAddContactButton(getView(), mProfile.getFriendshipStatus(), mProfile.getRegistrationStatus());
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Only takes effect if called before the view's inflated callback runs; see
     * mShowBubbleOnStart.
     */
    public void showBubbleOnStart(boolean b) {
        mShowBubbleOnStart = b;
    }

    public ObdarexProfile getProfile() {
        return mProfile;
    }

    /**
     * Title is first name, a space, then last name. The back click casts the host to MainActivity,
     * so any other host activity throws ClassCastException.
     */
    @Override
    protected void updateHeader() {
        getHeader().clear();
        getHeader().setTitle(mProfile.getFirstName()+" "+mProfile.getLastName(), false);
        getHeader().showNotificationCount(true);
        getHeader().showBackButton(true, new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                ((MainActivity) getActivity()).onBackPressed();
            }
        });
        getHeader().setBackgroundColor(Color.TRANSPARENT);
    }

    protected String getObdarexId() {
        return mProfile.getObdarexId();
    }

    /**
     * Sets the image container to 35% of the root view's height, so a 1600 px tall view gives 560
     * px. The cast requires the container's parent to be a LinearLayout.
     */
    private void resizeUI(View view) {
        int h = view.getHeight();

        View imageContainer = view.findViewById(R.id.image_container);
        LinearLayout.LayoutParams imageContainerLP = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
        imageContainerLP.width = ViewGroup.LayoutParams.MATCH_PARENT;
        imageContainerLP.height = (int) ((float)h * 0.35f);
        imageContainer.setLayoutParams(imageContainerLP);
    }

    /**
     * Shows the progress indicator and fetches the profile again. On error, the default message
     * offers a retry that calls reload again. On success it rebuilds the nested content only; the
     * action button keeps its earlier state.
     */
    private void reload() {
        ((MainActivity)getActivity()).showProgress(true);
        GetProfile getProfile = new GetProfile(getActivity(), mProfile.getObdarexId());
        getProfile.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {

            }

            @Override
            public void onPostCall(APIMethod method) {
                // The response can arrive after the fragment has left its activity; it returns
                // before any activity cast.
                if (null == getActivity()) {
                    return;
                }
                ((MainActivity)getActivity()).showProgress(false);
                GetProfile gp = (GetProfile) method;
                if (gp.hasError()) {
                    showDefaultErrorMessage(new Runnable() {
                        @Override
                        public void run() {
                            reload();
                        }
                    });
                } else {
                    mProfile = gp.getResponse();
                    showContent(getView());
                }
            }

            @Override
            public void onCancelled() {

            }
        });
        getProfile.call();
    }

    /**
     * Opens the game for this card. When the game reports a feed item update, the profile is
     * fetched again so this screen reflects it.
     */
    private void startNewGame(PackCard pc) {
        ExploreGameFragment gameFragment = ExploreGameFragment.newInstance(pc, null, 0);
        gameFragment.setFeedItemUpdater(new FeedItemUpdater() {
            @Override
            public void updateFeedItem(FeedItem fi) {
                refreshProfile();
            }
        });
        switchToFragment(gameFragment);
    }

    /**
     * Like reload but errors are ignored with no retry, and the action button is redrawn when
     * showContent returns true. It uses getActivitySafe for the activity.
     */
    private void refreshProfile() {
        ((MainActivity)getActivitySafe()).showProgress(true);
        GetProfile getProfile = new GetProfile(getActivitySafe(), mProfile.getObdarexId());
        getProfile.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {

            }

            @Override
            public void onPostCall(APIMethod method) {
                ((MainActivity)getActivitySafe()).showProgress(false);
                GetProfile gp = (GetProfile) method;
                if (!gp.hasError()) {
                    ObdarexProfile profile = gp.getResponse();
                    mProfile = profile;
                    if (showContent(getView())) {
                        updateAddContactButton(getView(), mProfile.getFriendshipStatus(), mProfile.getRegistrationStatus());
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
     * The nested ProfileFragment is never attached through a FragmentManager. Its onCreateView is
     * called directly, its view is added to the content frame, and setActivity supplies the
     * activity it uses. Returns true only for profile view state 0 or 3; for any other value, such
     * as 2, it hides btn_container and returns false, and callers then skip the button update.
     */
    private boolean showContent(View view) {
        boolean ret = false;
        FrameLayout content = (FrameLayout)view.findViewById(R.id.content);

        // Clears the old nested view before a new one is added, so the frame never holds two
        // profile views.
        if (null != mProfileFragment) {
            content.removeAllViews();
            mProfileFragment = null;
        }

        mProfileFragment = ProfileFragment.newInstance(mProfile);
        mProfileFragment.setOnRequestNewGameListener(new ProfileFragment.OnRequestNewGameListener() {
            @Override
            public void onRequestNewGame(PackCard pc) {
                startNewGame(pc);
            }
        });
        mProfileFragment.setActivity((BaseActivity) getActivity());
        mProfileFragment.setOnBubbleClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                // The bubble click in the nested profile follows the same path as the bubble
                // button.
                loadMyBubblesAndBubble();
            }
        });
        View contentView = mProfileFragment.onCreateView(LayoutInflater.from(getActivity()), null, null);

        content.addView(contentView);

        String iAm = mProfile.getAbout();
        int intresetsCount = 0;
        if (null != mProfile.getInterests()) {
            intresetsCount += mProfile.getInterests().length;
        }

        int ps = mProfile.getProfileViewState();
        if (mProfile.alreadyInFeed() || 2 == ps || 3 == ps || !TextUtils.isEmpty(iAm)) {
        }

        if (mProfile.getProfileViewState() == 0 || 3 == mProfile.getProfileViewState()) {
            ret = true;
        }

        if (!ret) {
            view.findViewById(R.id.btn_container).setVisibility(View.GONE);
        }

        return ret;
    }

    /**
     * Loads the bubbles for the profile's explore id, not its user id, then opens the bubble
     * screen with the options and existing bubbles. Errors show the default message with a retry
     * that repeats this whole call.
     */
    private void loadMyBubblesAndBubble() {
        ((MainActivity)getActivity()).showProgress(true);
        GetItemBubbles get = new GetItemBubbles(getActivity(), mProfile.getExploreId());
        get.setListener(new APIMethod.APIMethodListener() {
            @Override
            public void onPreCall() {

            }

            @Override
            public void onPostCall(APIMethod method) {
                // Stops when the fragment has no activity, before the MainActivity cast would
                // fail.
                if (null == getActivity()) {
                    return;
                }
                ((MainActivity)getActivity()).showProgress(false);
                if (method.hasError()) {
                   showDefaultErrorMessage(new Runnable() {
                       @Override
                       public void run() {
                           loadMyBubblesAndBubble();
                       }
                   });
                } else {
                    GetItemBubbles get = (GetItemBubbles) method;
                    startBubbleScreen(get.getBubbleOptions(), get.getBubbleItems());
                }
            }

            @Override
            public void onCancelled() {

            }
        });
        get.call();
    }

    /**
     * The screen's result comes back as REQUEST_BUBBLE, which triggers reload. Any exception while
     * building or starting the intent is logged rather than thrown.
     */
    private void startBubbleScreen(ArrayList<BubbleOption> options, ArrayList<BubbleOption> myBubbles) {
        try {
            Intent intent = new Intent(getActivitySafe(), BubbleGameActivity.class);
            intent.putExtra("obdarex_id", mProfile.getObdarexId());
            intent.putExtra("explore_id", mProfile.getExploreId());

            // The bubble lists go in as extras, so their element type must be storable in an
            // Intent.
            intent.putExtra("send_bubbles", true);
            intent.putExtra("existing_bubbles", myBubbles);
            intent.putExtra("bubbles", options);
            startActivityForResult(intent, REQUEST_BUBBLE);
            getActivitySafe().overridePendingTransition(android.R.anim.fade_in,  android.R.anim.fade_out);
        } catch (Exception e) {
            Logger.l(e);
        }
    }

    /**
     * Relies on the profile's toString producing JSON that InboxItem can parse. If parsing fails,
     * nothing happens and the screen stays put.
     */
    private void switchToTalk() {
        try {
            InboxItem inbox = new InboxItem(new JSONObject(mProfile.toString()));

            switchToFragment(TalkFragment.newInstance(inbox, ProfileFragment.class.getName(), ObdarexFragment.class.getName(), null));
        } catch (JSONException e) {
        }
    }

    /**
     * The popup's tag equals the preference key that the action clears, "show_add_to_pack_" plus
     * the user id.
     */
    private void showAddExploreToFeedPopup(View view) {
        mProfileActionPopup = (ViewGroup) view.findViewById(R.id.add_to_pack_popup);
        mProfileActionPopup.setVisibility(View.VISIBLE);
        mProfileActionPopup.setTag("show_add_to_pack_"+mProfile.getObdarexId());

        FontUtils.setFontForChilds(mProfileActionPopup, FontUtils.Font.SEMI_BOLD);

        mProfileActionPopup.findViewById(R.id.add_to_pack_close).setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
            }
        });
        TextView question = (TextView) mProfileActionPopup.findViewById(R.id.add_to_pack_question);
        question.setText(String.format(getString(R.string.wanna_view_x_full_profile), mProfile.getFirstName()));

        View action = mProfileActionPopup.findViewById(R.id.add_to_pack_action);
        action.setTag(mProfile.getObdarexId());
        action.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                if (null == getActivity()) {
                    return;
                }
                // The id comes from the action view's tag, set when the popup was shown.
                String obdarexId = (String) v.getTag();
                Pref.setPrefBoolean("show_add_to_pack_"+obdarexId, false);
                View popup = getView().findViewById(R.id.add_to_pack_popup);
                popup.findViewById(R.id.add_to_pack_popup_div).setVisibility(View.GONE);
                popup.findViewById(R.id.add_to_pack_action).setVisibility(View.GONE);
                TextView text = (TextView) popup.findViewById(R.id.add_to_pack_question);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) text.getLayoutParams();
                lp.gravity = Gravity.CENTER;
                text.setLayoutParams(lp);
                text.setGravity(Gravity.CENTER);
                // The pronoun is "him" for gender 0 and "her" for any other value.
                String s = mProfile.getGender() == 0 ? "him" : "her";
                text.setText(String.format(
                        getString(R.string.card_added_to_future_pack), mProfile.getFirstName(), s));
                // The confirmation text stays for 2500 ms before the popup is hidden.
                mProfileActionPopup.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mProfileActionPopup.setVisibility(View.GONE);
                    }
                }, 2500);

                // The request is sent with no listener, so its result is not checked. The
                // refresh_feed preference is set whether it succeeds or not.
                AddExploreToFeed method = new AddExploreToFeed(getActivity(), mProfile.getObdarexId());
                method.call();
                Pref.setPrefBoolean("refresh_feed", true);
            }
        });
        mProfileActionPopup.setVisibility(View.VISIBLE);
    }

    /**
     * True only when the profile cannot talk, its view state is 0 or 2, and its friendship status
     * is 0 or 5. For example, state 2 with status 5 gives true, while state 3 gives false whatever
     * the status.
     */
    private boolean shouldShowConnectPopup() {
        boolean ret = false;
        if (!mProfile.canTalk()) {
            int state = mProfile.getProfileViewState();
            int friendshipStatus = mProfile.getFriendshipStatus();
            Logger.l("shouldShowConnectPopup: state=" + state + ", friendshipStatus=" + friendshipStatus);
            if (0 == state || 2 == state) {
                switch (friendshipStatus) {
                    case 0:
                    case 5:
                        ret = true;
                        break;
                }
            }
        }
        return ret;
    }

    /**
     * The result comes back as REQUEST_ADD_CONTACT_TO_TALK, which sets status 2 and opens talk;
     * transition animations are turned off.
     */
    private void showAddToTalkMessage() {
        Intent intent = new Intent(getActivity(), AddContactToTalkActivity.class);
        intent.putExtra("profile", mProfile);
        startActivityForResult(intent, REQUEST_ADD_CONTACT_TO_TALK);
        getActivity().overridePendingTransition(0, 0);
    }

    /**
     * friendshipStatus is final so the click handlers can capture it. Status 0 is clickable only
     * for registration status 3 or 4; otherwise the button is shown at half alpha with a click
     * that does nothing. Statuses 4, 5, 7 and 8 hide the button, and any value with no case leaves
     * it as it was.
     */
    private void updateAddContactButton(View view, final int friendshipStatus, int registrationStatus) {
        TextView btn = (TextView) view.findViewById(R.id.btn_top);
        btn.setTag(friendshipStatus);
        switch (friendshipStatus) {
            case 0:
                btn.setText(R.string.invite_to_play);
                btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                btn.setTextColor(getResources().getColor(R.color.dark_blue));
                btn.setBackgroundResource(R.drawable.profile_btn_white);

                if (4 == registrationStatus || 3 == registrationStatus) {
                    btn.setOnClickListener(new SafeOnClickListener() {
                        @Override
                        public void handleOnClick(View v) {
                            doContactAction(mProfile.getObdarexId(), friendshipStatus);
                        }
                    });
                } else {
                    ViewHelper.setAlpha(btn, 0.5f);
                    btn.setOnClickListener(new SafeOnClickListener() {
                        @Override
                        public void handleOnClick(View v) {
                        }
                    });
                }

                break;
            case 1:
            case 6:
                btn.setText(R.string.bubble);
                btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                btn.setTextColor(getResources().getColor(R.color.white));
                btn.setBackgroundResource(R.drawable.profile_btn_trans);
                btn.setOnClickListener(new SafeOnClickListener() {
                    @Override
                    public void handleOnClick(View v) {
                        loadMyBubblesAndBubble();
                    }
                });
                // Only statuses 1 and 6 reveal the bottom talk button.
                TextView talk = (TextView) view.findViewById(R.id.btn_bottom);
                talk.setText(R.string.talk_btn);
                talk.setVisibility(View.VISIBLE);
                talk.setTextColor(getResources().getColor(R.color.white));
                talk.setBackgroundResource(R.drawable.profile_btn_trans);
                talk.setOnClickListener(new SafeOnClickListener() {
                    @Override
                    public void handleOnClick(View v) {
                        switchToTalk();
                    }
                });
                break;
            case 2:
                btn.setText(R.string.invitation_sent);
                btn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.check_dark_blue, 0, 0, 0);
                btn.setTextColor(getResources().getColor(R.color.dark_blue));
                btn.setBackgroundResource(R.drawable.profile_btn_white_disabled);
                // The handler passes status 2, for which doContactAction has no case, so this
                // click does nothing.
                btn.setOnClickListener(new SafeOnClickListener() {
                    @Override
                    public void handleOnClick(View v) {
                        doContactAction(mProfile.getObdarexId(), friendshipStatus);
                    }
                });
                break;
            case 3:
                btn.setText(R.string.add_to_friends);
                btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                btn.setTextColor(getResources().getColor(R.color.dark_blue));
                btn.setBackgroundResource(R.drawable.profile_btn_white);
                btn.setOnClickListener(new SafeOnClickListener() {
                    @Override
                    public void handleOnClick(View v) {
                        doContactAction(mProfile.getObdarexId(), friendshipStatus);
                    }
                });
                break;

            case 4:
            case 5:
            case 7:
            case 8:
                btn.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Status 0 starts an invite with type 0 and request REQUEST_INVITE. Status 3 starts the same
     * screen with type 1 and REQUEST_ADD_TO_FRINDS. Other values do nothing.
     */
    private void doContactAction(String brwuzId, int realtionshipType) {
        switch (realtionshipType) {
            case 0:
                onInvite(REQUEST_INVITE, 0);
                break;
            case 3:
                onInvite(REQUEST_ADD_TO_FRINDS, 1);
                break;
        }
    }

    /**
     * The profile JSON is wrapped under a "user" key to build a ObdarexUser. If that fails, user
     * stays null and the activity still starts with a null extra.
     */
    private void onInvite(int request, int type) {
        // The type extra is 0 for an invite and 1 for add to friends. The request code decides
        // which status onActivityResult sets: 2 or 6.
        ObdarexUser user = null;
        try {
            JSONObject userData = new JSONObject(mProfile.toString());
            JSONObject data = new JSONObject();
            data.put("user", userData);
            user = new ObdarexUser(data);
        } catch (Exception e) {

        }
        Intent intent = new Intent(getActivitySafe(), InviteToPlayerActivity.class);
        intent.putExtra("user", user);
        intent.putExtra("type", type);
        startActivityForResult(intent, request);
        getActivitySafe().overridePendingTransition(android.R.anim.fade_in,  android.R.anim.fade_out);


    }

    /**
     * Returns when the fragment is not attached to an activity. It reads the profile from the
     * arguments rather than mProfile, so data from reload is not used, and parse errors are
     * swallowed.
     */
    private void showBubble() {
        if (null == getActivity()) {
            return;
        }

        ObdarexProfile profile = getArguments().getParcelable(ARG_PROFILE);
        try {
            Contact contact = new Contact(new JSONObject(profile.toString()));

        } catch (Exception e) {
        }
    }

}
