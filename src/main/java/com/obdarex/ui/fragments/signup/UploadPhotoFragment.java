/*
 * Is the photo step of sign-up. The user picks an image from Facebook, the gallery or the camera
 * through the base class's photo picker. Done stays disabled and half transparent until
 * onPhotoUploadFinished reports success, and a failed upload disables it again. Done then reloads
 * the init response, caches it and moves on to ObdarexFragment with a progress indicator shown in
 * MainActivity.
 */
package com.obdarex.ui.fragments.signup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.methods.user.UserInit;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.fragments.obdarex.ObdarexFragment;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SafeOnClickListener;
import com.lorlalia.R;
import com.nineoldandroids.view.ViewHelper;

public class UploadPhotoFragment extends SignUpBaseFragment {
    private TextView mDone;

    public static UploadPhotoFragment newInstance() {
        UploadPhotoFragment f = new UploadPhotoFragment();
        Bundle args = new Bundle();
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        getHeader().setTitle(R.string.upload_image, false);
        getHeader().showBackButton(false, null);

        String title = getString(R.string.upload_your_image);
        TextView titleHolder = (TextView) v.findViewById(R.id.title);
        titleHolder.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.BOLD));
        titleHolder.setText(title);

        // The camera view is hidden; taking a photo goes through the take_photo button instead.
        v.findViewById(R.id.camera).setVisibility(View.GONE);

        mDone = (TextView) v.findViewById(R.id.done);
        mDone.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
        // Done starts disabled at half alpha, so the user cannot finish before an upload succeeds.
        mDone.setEnabled(false);
        ViewHelper.setAlpha(mDone, 0.5f);
        mDone.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                onDone();
            }
        });

        TextView loginWithFB = (TextView) v.findViewById(R.id.facebook);
        loginWithFB.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));
        loginWithFB.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                getPhotoChangerPicker().pickFromFacebook();
            }
        });

        TextView gallery = (TextView) v.findViewById(R.id.gallery);
        gallery.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));
        gallery.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                getPhotoChangerPicker().pickFromGallery();
            }
        });

        TextView takePhoto = (TextView) v.findViewById(R.id.take_photo);
        takePhoto.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.SEMI_BOLD));
        takePhoto.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                getPhotoChangerPicker().takePhoto();
            }
        });

        ((App) getActivity().getApplication()).trackScreen("PickImage");

        return v;
    }

    @Override
    protected int getLayout() {
        return R.layout.frag_upload_photo;
    }

    /**
     * Tapping the photo does nothing here, unlike SignUpFragment, which opens the picker.
     */
    @Override
    protected void onPhotoClicked() {
    }

    @Override
    public void onPhotoUploadFinished(boolean success) {
        // The base class handles the upload result first; this override only adjusts Done, at full
        // alpha on success and half alpha otherwise.
        super.onPhotoUploadFinished(success);

        if (success) {
            mDone.setEnabled(true);
            ViewHelper.setAlpha(mDone, 1.0f);
        } else {
            mDone.setEnabled(false);
            ViewHelper.setAlpha(mDone, 0.5f);
        }
    }

    /**
     * Fetches the init response again with the stored user id and token and caches it under
     * "init_response", the key SignUpFragment reads. It then switches to ObdarexFragment. The
     * activity is cast to MainActivity without a check.
     */
    private void onDone() {
        // getActivity is null once the fragment is detached, and then nothing is requested.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).showProgress(true);
            UserInit userInit = new UserInit(getActivity(), 1, Pref.getPrefString("obdarex_user_id"),
                    Pref.getPrefString("obdarex_user_token"));
            userInit.setListener(new APIMethod.APIMethodListener() {
                @Override
                public void onPreCall() {
                }

                @Override
                public void onPostCall(APIMethod method) {
                    // The reply may arrive after the fragment has left its activity, so it is
                    // checked again before touching the UI.
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showProgress(false);
                        UserInit userInit = (UserInit) method;
                        // On a null response the progress is hidden and the screen stays as it
                        // was, so Done can be tapped again.
                        if (userInit.getResponse() != null) {
                            ((App) getActivity().getApplication()).setObject("init_response", userInit.getResponse());
                            switchToFragment(ObdarexFragment.newInstance(), android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }
                }

                @Override
                public void onCancelled() {

                }
            });
            userInit.call();
        }
    }
}
