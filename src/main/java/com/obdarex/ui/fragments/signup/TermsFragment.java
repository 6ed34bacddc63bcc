/*
 * Shows the last sign-up screen. It has a start button that forwards to a listener set by the
 * host, a terms link that opens a document through ACTION_VIEW, and a profile link that opens
 * ProfileSignupActivity with a fade. On short screens the top margins of the two links are
 * reduced.
 */
package com.obdarex.ui.fragments.signup;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Logger;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.ProfileSignupActivity;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

public class TermsFragment extends BaseFragment {
    private TextView mStart;
    /**
     * Set by SignUpFragment through setOnStartClickListener; while it is null, tapping start does
     * nothing.
     */
    private OnStartClickListener mOnStartClickListener;

    public static TermsFragment newInstance() {
        TermsFragment f = new TermsFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_terms, container, false);

        mStart = (TextView) v.findViewById(R.id.start);
        mStart.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BOLD));
        mStart.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                if (mOnStartClickListener != null)
                    mOnStartClickListener.onStartClicked();
            }
        });

        TextView terms = (TextView) v.findViewById(R.id.terms);
        terms.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
        terms.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                // Opens the terms document in whatever app handles the link, outside this
                // activity.
                showURL("http://www.terms-host.example/Terms/content.pdf");
            }
        });
        LinearLayout.LayoutParams termsLP = (LinearLayout.LayoutParams) terms.getLayoutParams();

        TextView profile = (TextView) v.findViewById(R.id.profile);
        profile.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
        profile.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                showProfileDialog();
            }
        });
        LinearLayout.LayoutParams profileLP = (LinearLayout.LayoutParams) profile.getLayoutParams();

        // The compound assignment truncates back to an int. Example: a 20 pixel margin becomes 14
        // when the height reported by getScreenSize is 800 or less.
        if (ViewUtils.getScreenSize(getActivity()).y <= 800) {
            profileLP.topMargin *= 0.7f;
            termsLP.topMargin *= 0.7f;
        }
        profile.setLayoutParams(profileLP);

        ((App) getActivity().getApplication()).trackScreen("SignUpApproveTermsAndStart");

        return v;
    }

    public void setOnStartClickListener(OnStartClickListener onStartClickListener) {
        mOnStartClickListener = onStartClickListener;
    }

    /**
     * Any exception from starting the viewer, such as no app being able to handle the intent, is
     * logged rather than thrown. NEW_TASK opens the viewer in its own task.
     */
    private void showURL(String URL) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(URL));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {

            Logger.l(e);
        }
    }

    private void showProfileDialog(){
        Intent i = new Intent(getActivity(), ProfileSignupActivity.class);
        startActivity(i);
        getActivity().overridePendingTransition(android.R.anim.fade_in,
                android.R.anim.fade_out);
    }


    /**
     * Implemented by the host to start registration once the terms screen's start button is
     * tapped.
     */
    public interface OnStartClickListener {
        public void onStartClicked();
    }
}
