/*
 * Back face of a flippable profile card. It shows up to four feedback stats, the tag bubbles, a
 * flip control and a "more" link that fetches extended stats. The activity can be injected with
 * setActivity before the view is created; otherwise it is taken from getActivity() in
 * onCreateView. initFeedbacks fills the four label and percent slots by walking a fixed order of
 * feedback types and skipping any type without data. setBubbles turns the profile's bubble
 * feedbacks into a spannable text. The "more" request shows progress; on failure a dialog offers a
 * retry that re-runs the request, and on success ProfileMoreStats is started with the result as
 * the "data" extra.
 */
package com.obdarex.ui.fragments.obdarex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.ObdarexFeedbackStats;
import com.obdarex.api.data.ObdarexProfile;
import com.obdarex.api.data.GlobalString;
import com.obdarex.api.data.Me;
import com.obdarex.api.methods.user.GetProfileStats;
import com.obdarex.ui.BaseActivity;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.ProfileMoreStats;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.StringUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

public class ProfileDetailsFlipFragment extends Fragment {

    private static final String ARG_PROFILE = "card";
    private ObdarexProfile mProfile;
    private BaseActivity mActivity;
    private View.OnClickListener mFlipClickListener;

    public static ProfileDetailsFlipFragment newInstance(ObdarexProfile mProfile) {
        ProfileDetailsFlipFragment fragment = new ProfileDetailsFlipFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PROFILE, mProfile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_profile_details_flip, container, false);
        // An activity injected through setActivity takes precedence over getActivity().
        if (mActivity == null) {
            mActivity = (BaseActivity) getActivity();
        }

        mProfile = getArguments().getParcelable(ARG_PROFILE);
        // Headings use the upper-cased name, while the empty-state messages use the name as
        // stored.
        String userName = mProfile.getFirstName().toUpperCase();

        TextView grassepedAs = (TextView) view.findViewById(R.id.x_grasseped_as);
        grassepedAs.setTypeface(FontUtils.getFont(mActivity, FontUtils.Font.BOLD));
        grassepedAs.setText(String.format(mActivity.getString(R.string.x_grasseped_as), userName));

        initFeedbacks(view);
        // Only view states 0 and 3 can be flipped
        boolean isFlippedView =
                mProfile.getProfileViewState() == 0 ||
                        3 == mProfile.getProfileViewState();
        // For profile view states other than 0 and 3, the flip control is INVISIBLE rather than
        // GONE, so it still takes up its space.
        if (isFlippedView) {
            view.findViewById(R.id.flip).setOnClickListener(new SafeOnClickListener() {
                @Override
                public void handleOnClick(View view) {
                    if (mFlipClickListener != null) {
                        mFlipClickListener.onClick(view);
                    }
                }
            });
        } else {
            view.findViewById(R.id.flip).setVisibility(View.INVISIBLE);
        }

        TextView more = (TextView) view.findViewById(R.id.more);
        more.setTypeface(FontUtils.getFont(mActivity, FontUtils.Font.SEMI_BOLD));
        more.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View view) {
                loadMoreStats();
            }
        });

        TextView taggedAsTitle = (TextView) view.findViewById(R.id.tagged_as_title);
        taggedAsTitle.setTypeface(FontUtils.getFont(mActivity, FontUtils.Font.BOLD));
        taggedAsTitle.setText(String.format(mActivity.getString(R.string.x_tagged_as), userName));

        setBubbles(view);

        return view;
    }

    public void setFlipClickListener(View.OnClickListener listener) {
        mFlipClickListener = listener;
    }

    public void setActivity(BaseActivity activity) {
        mActivity = activity;
    }

    /**
     * mActivity is cast to MainActivity here and in the callback, so this path needs the host to
     * be a MainActivity.
     */
    private void loadMoreStats() {
        ((MainActivity) mActivity).showProgress(true);
        GetProfileStats gps = new GetProfileStats(mActivity, mProfile.getObdarexId());
        gps.setListener(new APIMethod.APIMethodListener() {

            @Override
            public void onPreCall() {
            }

            @Override
            public void onPostCall(APIMethod method) {
                // Progress is hidden before branching, so both the error path and the success path
                // clear it.
                if (mActivity != null) {
                    ((MainActivity) mActivity).showProgress(false);
                    GetProfileStats getMe = (GetProfileStats) method;
                    // An error or a null result opens the retry dialog. Retry calls loadMoreStats
                    // again, which shows progress and issues a new request, with no limit on
                    // attempts.
                    if (getMe.hasError() || getMe.getResult() == null) {
                        showDefaultErrorMessage(new Runnable() {

                            @Override
                            public void run() {
                                loadMoreStats();
                            }
                        });
                    } else {
                        Me data = ((GetProfileStats) method).getResult();
                        if (mActivity != null) {
                            Intent intent = new Intent(mActivity, ProfileMoreStats.class);
                            intent.putExtra("data", data);
                            mActivity.startActivity(intent);
                        }
                    }
                }
            }

            @Override
            public void onCancelled() {
            }
        });
        gps.call();
    }

    /**
     * The negative button only dismisses the dialog, and a null onRetry makes Retry do the same.
     */
    private void showDefaultErrorMessage(final Runnable onRetry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setTitle(R.string.error_detault_title);
        builder.setMessage(R.string.error_default_message);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (onRetry != null) {
                    onRetry.run();
                }
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * Returns false and blanks both texts when the profile has no stat of this type, so the caller
     * can try the next type in the same slot.
     */
    private boolean setFeedbackView(View view, int labelId, int percentId, int type) {
        TextView label = (TextView) view.findViewById(labelId);
        TextView percentView = (TextView) view.findViewById(percentId);
        ObdarexFeedbackStats stat = mProfile.getFeedbackStat(type);
        if (stat == null) {
            label.setText("");
            percentView.setText("");
            return false;
        } else {
            label.setTypeface(FontUtils.getFont(mActivity, FontUtils.Font.REGULAR));

            // Type 5 keys are ages
            if (5 == type) {
                label.setText(String.format(mActivity.getString(R.string.x_years_old), stat.getKey()));
            } else {
                label.setText(stat.getKey());
            }

            percentView.setTypeface(FontUtils.getFont(mActivity, FontUtils.Font.SEMI_BOLD));
            String value = stat.getValue();
            if (TextUtils.isEmpty(value)) {
                value = "";
            }

            //Make result equally placed
            if (value.length() > 2) {
                percentView.setPadding(ViewUtils.dipToPixels(mActivity, 2), 0, 0, 0);
            } else {
                percentView.setPadding(ViewUtils.dipToPixels(mActivity, 5), 0, 0, 0);
            }

            // A percent sign is appended unless one is already present, so an empty value is shown
            // as "%".
            if (!value.contains("%")) {
                value = value + '%';
            }
            percentView.setText(value);

            return true;
        }
    }

    private void setBubbles(View view) {
        GlobalString[] tags = mProfile.getBubblesFeedbacks();
        if (tags != null) {

            // Each tag's id and value are swapped: the parsed value becomes the id and the old id
            // becomes the value text. For example, id 7 with value "12" becomes (12, "7"). An
            // entry whose value is not an integer is logged and left null in fixedTags. When tags
            // is null, the view keeps its layout text.
            GlobalString[] fixedTags = new GlobalString[tags.length];
            for (int i = 0; i < tags.length; i++) {
                try {
                    GlobalString tag = tags[i];
                    int bubbleId = Integer.parseInt(tag.mValue);
                    fixedTags[i] = new GlobalString(bubbleId, String.valueOf(tag.mId));
                } catch (Exception e) {
                    Logger.l(e);
                }
            }

            int bubbleTextColor = mActivity.getResources().getColor(R.color.text_black);
            // The same color is passed for both color parameters.
            SpannableStringBuilder ssb = StringUtils.buildSpannableBubbleStringWithCount(mActivity, fixedTags, bubbleTextColor, bubbleTextColor);

            TextView tagsView = (TextView) view.findViewById(R.id.tagged_as_values);
            tagsView.setTextColor(bubbleTextColor);
            // An empty result shows the "has no bubbles yet" message instead.
            if (ssb.length() > 0) {
                tagsView.setText(ssb);
            } else {
                tagsView.setText(String.format(mActivity.getString(R.string.x_has_no_bubbles_yet), mProfile.getFirstName()));
                tagsView.setTextColor(mActivity.getResources().getColor(R.color.text_black));
            }
        }
    }

    private int initFeedbacks(View view) {
        // Feedback types in the order they are shown
        int[] order = new int[]{
                5,
                0,
                1,
                3,
                4,
                2
        };

        int[] labels = new int[]{
                R.id.details_1,
                R.id.details_2,
                R.id.details_3,
                R.id.details_4
        };

        int[] percents = new int[]{
                R.id.details_1_percent,
                R.id.details_2_percent,
                R.id.details_3_percent,
                R.id.details_4_percent
        };

        int currOrderIndex = 0;
        int visibileCount = 0;
        for (int i = 0; i < labels.length; i++) {
            TextView text = (TextView) view.findViewById(labels[i]);
            TextView percent = (TextView) view.findViewById(percents[i]);
            boolean found = false;

            while (!found && currOrderIndex < order.length) {
                found = setFeedbackView(view, labels[i], percents[i], order[currOrderIndex]);
                currOrderIndex++;
            }

            // Empty slots become INVISIBLE, which keeps the grid positions of the filled ones.
            if (found) {
                visibileCount++;
                text.setVisibility(View.VISIBLE);
                percent.setVisibility(View.VISIBLE);
            } else {
                text.setVisibility(View.INVISIBLE);
                percent.setVisibility(View.INVISIBLE);
            }
        }

        // When no slot is filled, both detail lines are removed and the empty-feedback message is
        // shown instead.
        if (visibileCount == 0) {
            view.findViewById(R.id.details_line_1).setVisibility(View.GONE);
            view.findViewById(R.id.details_line_2).setVisibility(View.GONE);

            TextView empty = (TextView) view.findViewById(R.id.empty_details);
            empty.setTypeface(FontUtils.getFont(mActivity, FontUtils.Font.REGULAR));
            empty.setText(String.format(mActivity.getString(R.string.x_has_no_obdarex_feedback_yet), mProfile.getFirstName()));
            empty.setVisibility(View.VISIBLE);
        }

        return visibileCount;
    }
}
