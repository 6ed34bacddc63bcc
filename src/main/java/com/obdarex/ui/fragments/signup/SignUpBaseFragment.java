/*
 * Base fragment for the sign-up screens. It sizes a square profile-photo area to the screen and
 * shows the profile image, taken from a local profile.jpg or fetched from the Facebook Graph
 * picture endpoint with timed retries. It lets subclasses start a photo pick through
 * PhotoChangerPicker, whose callbacks drive an upload overlay. Registration is polled:
 * startRegister reposts itself on mHandler until the "profile_image_uploaded" preference is true,
 * starting an upload of profile.jpg when none is running. It then sends every registration and
 * collected answer from the init response that App stores under "init_response". The flags
 * mUploadingImage and mImageLoaded are shared between UI callbacks, network callbacks and worker
 * threads.
 */
package com.obdarex.ui.fragments.signup;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarex.App;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.obdarex.Pref;
import com.obdarex.api.APIMethod;
import com.obdarex.api.data.RegisterAnswer;
import com.obdarex.api.methods.user.Register;
import com.obdarex.api.methods.user.SetProfileImage;
import com.obdarex.api.methods.user.UserInit;
import com.obdarex.ui.BaseFragment;
import com.obdarex.ui.MainActivity;
import com.obdarex.ui.views.ObdarexLoading;
import com.obdarex.utils.FileUtils;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.PhotoChangerPicker;
import com.obdarex.utils.SafeOnClickListener;
import com.obdarex.utils.ViewUtils;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.lorlalia.R;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Subclasses supply the layout, the reaction to a camera tap and what to do after a failed
 * registration is acknowledged; this class implements the picker callbacks itself.
 */
abstract public class SignUpBaseFragment extends BaseFragment implements PhotoChangerPicker.PhotoPickerListener
{
    private PhotoChangerPicker mPhotoChangerPicker;
    private UserInit.UserInitResponse mInitResponse;
    private ImageView mImage;
    /**
     * mUploadingImage is set when a photo is picked or an upload is started and cleared when an
     * upload reports back, so startRegister never starts a second upload meanwhile; mImageLoaded
     * ends the Graph picture retry loop.
     */
    private boolean mUploadingImage, mImageLoaded;
    /**
     * Accessors let subclasses reach the picker, the shared init response and the profile
     * ImageView without touching the private fields.
     */
    protected PhotoChangerPicker getPhotoChangerPicker() { return mPhotoChangerPicker; };
    protected UserInit.UserInitResponse getInitResponse() {return mInitResponse; };
    protected ImageView getImageView() {return mImage; };
    /**
     * Carries the delayed startRegister retries; onPause and a failed upload clear every pending
     * callback on it, which stops the polling.
     */
    private Handler mHandler;
    private ProgressDialog mRegisterDialog;
    private Register mRegister;
    /**
     * Holds the SetProfileImage call built on the upload worker thread so the posted UI-thread
     * runnable can start it.
     */
    private SetProfileImage mUploadImageThread;
    private View mUploadOverlay;
    private TextView mUploadImageDoneText, mUploadImageText;
    private ObdarexLoading mUploadProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The layout id comes from the subclass, but it must contain image, upload_overlay,
        // camera, me, ribbon and gray_bg, since the code below looks them all up and casts their
        // layout params.
        View view = inflater.inflate(getLayout(), container, false);
        mPhotoChangerPicker = new PhotoChangerPicker(this, this);
        mImage = (ImageView) view.findViewById(R.id.image);
        mUploadOverlay = view.findViewById(R.id.upload_overlay);
        mUploadImageDoneText = (TextView) mUploadOverlay.findViewById(R.id.upload_done_text);
        mUploadImageDoneText.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
        mUploadImageText = (TextView) mUploadOverlay.findViewById(R.id.uploading_text);
        mUploadImageText.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));
        mUploadProgress = (ObdarexLoading) mUploadOverlay.findViewById(R.id.upload_progress);
        // Runs only after mImage and mUploadOverlay are found, because resizeLayout reads and
        // rewrites their layout params.
        resizeLayout(view);
        mHandler = new Handler();
        // The same shared init response object is later filled in by onPhotoPickDone and read by
        // startRegister.
        mInitResponse = (UserInit.UserInitResponse) ((App)view.getContext().getApplicationContext()).getObject("init_response");
        initCameraButton(view);
        return view;
    }

    @Override
    public void onResume()
    {
        Logger.l("SignUpBaseFragment onResume");
        super.onResume();
        // A cached profile.jpg takes priority; skipMemoryCache makes a replaced file show its new
        // content instead of a cached bitmap for the same path.
        File file = FileUtils.getOutputMediaFile(getActivity(), "profile.jpg", false);
        if (null != file)
        {
            Logger.l("load image from file: " + file.getAbsolutePath());
            ImageLoader.with(getActivity().getApplicationContext()).load(file).skipMemoryCache().into(getImageView());
        }
        else if (!mImageLoaded)
        {
            // First fetch runs at once; the thread then retries on the UI thread after 3 s and
            // every 5 s after that, for example at 3 s, 8 s and 13 s, until a bitmap arrives or
            // the fragment detaches.
            downloadFacebookImage();
            Thread thread = new Thread(new Runnable()
            {
                boolean firstWait = true;
                @Override
                public void run()
                {
                    while (!mImageLoaded && getActivity() != null) {
                        try {
                            if (firstWait) {
                                firstWait = false;
                                Thread.sleep(3000);
                            }
                            else
                                Thread.sleep(5000);
                        } catch (InterruptedException e) {
                        }

                        // Checked again after the sleep because the image may have arrived or the
                        // fragment may have detached while the thread was waiting.
                        if (!mImageLoaded && getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.l("try to reload image");
                                    downloadFacebookImage();
                                }
                            });
                        }
                    }
                }
            });

            thread.start();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Dismisses the registering dialog so it is not left attached to a paused activity;
        // pending startRegister retries are dropped as well and are not restarted by onResume.
        if (null != mRegisterDialog)
            mRegisterDialog.dismiss();
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Forwards camera or gallery results to the picker, which reports a chosen file through
        // onPhotoPickDone.
        mPhotoChangerPicker.handleOnActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    protected abstract int getLayout();

    protected void restartRegister()
    {
        // implemented in sub-class
    }

    protected abstract void onPhotoClicked();

    @Override
    public void onPhotoPickDone(String fileName)
    {
        // The picked file is shown at once, and its path is stored as the answer of registration
        // item 6 when that item exists. The uploaded flag is reset so startRegister waits for this
        // new image.
        ImageLoader.with(getActivity().getApplicationContext()).load(new File(fileName)).skipMemoryCache().into(mImage);
        UserInit.UserInitResponse.RegisterationItem ri = mInitResponse.getRegisterationItem(6);
        if (null != ri)
            ri.setAnswer(fileName);
        Pref.setPrefBoolean("profile_image_uploaded", false);
        // Blocks startRegister from starting its own upload of profile.jpg until
        // onPhotoUploadFinished clears the flag.
        mUploadingImage = true;
    }

    @Override
    public void onPhotoUploadStarted()
    {
        // The overlay stays visible after the upload, and onPhotoUploadFinished swaps the progress
        // view for the result text.
        mUploadOverlay.setVisibility(View.VISIBLE);
        mUploadProgress.setVisibility(View.VISIBLE);
        mUploadImageDoneText.setVisibility(View.GONE);
        mUploadImageText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onPhotoUploadFinished(boolean success)
    {
        mUploadProgress.setVisibility(View.GONE);
        mUploadImageDoneText.setVisibility(View.VISIBLE);

        // On success the preference lets the next startRegister poll register. On failure it stays
        // false, so a running registration poll will try its own upload of profile.jpg instead.
        if (success)
        {
            Pref.setPrefBoolean("profile_image_uploaded", true);
            mUploadImageDoneText.setText(R.string.image_uploaded);
            mUploadImageDoneText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.checkmark, 0, 0, 0);
        }
        else
        {
            mUploadImageDoneText.setText(R.string.image_uploaded_failed);
            mUploadImageDoneText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        mUploadingImage = false;
        mUploadImageText.setVisibility(View.GONE);
    }

    protected void startRegister()
    {
        // startRegister reposts itself while waiting, so a new dialog is created only when none is
        // showing, which keeps dialogs from stacking.
        if (null == mRegisterDialog || !mRegisterDialog.isShowing())
            mRegisterDialog = ProgressDialog.show(getActivity(), null, getActivity().getString(R.string.registering));

        // Registration waits until the profile image is confirmed uploaded; until then the else
        // branch below keeps polling.
        if (Pref.getPrefBoolean("profile_image_uploaded"))
        {
            UserInit.UserInitResponse initResponse = (UserInit.UserInitResponse) ((App) getActivity().getApplicationContext()).getObject("init_response");
            ArrayList<RegisterAnswer> answers = new ArrayList<RegisterAnswer>();

            // Registration items come first and collected items after, each as its answer with its
            // question type, in the order the init response returns them.
            for (UserInit.UserInitResponse.RegisterationItem ri : initResponse.getRegisterationItems())
            {
                RegisterAnswer answer = new RegisterAnswer();
                answer.setAnswer(ri.getAnswer());
                answer.setType(ri.getQuestionType());
                answers.add(answer);
            }

            for (UserInit.UserInitResponse.RegisterationItem ri : initResponse.getCollectedItems()) {
                RegisterAnswer answer = new RegisterAnswer();
                answer.setAnswer(ri.getAnswer());
                answer.setType(ri.getQuestionType());
                answers.add(answer);
            }
            mRegister = new Register(getActivity(), answers);
            mRegister.setListener(new APIMethod.APIMethodListener() {
                @Override
                public void onPreCall() {
                }

                @Override
                public void onPostCall(APIMethod method) {
                    // The response can arrive after the fragment detaches, and then nothing is
                    // shown or tracked.
                    if (null != getActivity()) {
                        mRegisterDialog.dismiss();
                        boolean registerStatusOk;
                        final boolean error = method.hasError();
                        if (error)
                            registerStatusOk = false;
                        else {
                            final UserInit.UserInitResponse  initResponse2 = (UserInit.UserInitResponse) ((App) getActivity().getApplication()).getObject("init_response");
                            final int status = ((Register) method).getRegisterStatus();

                            String statusStr = "";
                            try {
                                // Maps the status code to a name only for the analytics event; any
                                // code outside 0 to 5 is tracked as an empty string.
                                switch (status) {
                                    case 0:
                                        statusStr = "UNAUTHENTICATED";
                                        break;
                                    case 1:
                                        statusStr = "UNRREGISTERED";
                                        break;
                                    case 2:
                                        statusStr = "BLOCKED";
                                        break;
                                    case 3:
                                        statusStr = "TEMP";
                                        break;
                                    case 4:
                                        statusStr = "LEGIT";
                                        break;
                                    case 5:
                                        statusStr = "VIRAL";
                                        break;
                                    default:
                                        break;
                                }

                                // Failures while building or sending the analytics event are
                                // swallowed, so they never change the registration outcome
                                // computed below.
                                JSONObject mixProps = new JSONObject();
                                mixProps.put("Status", statusStr);
                                if (initResponse2 != null)
                                    mixProps.put("MissingQuestions", initResponse2.getMissingQuestions());
                                else
                                    mixProps.put("MissingQuestions", 0);
                                ((App) getActivity().getApplication()).trackMixpanel("RegistrationEnd", mixProps);
                            } catch (Exception ex) {
                            }

                            // 4 = LEGIT, 3 = TEMP
                            registerStatusOk = (4 == status || 3 == status);
                            // Any other status counts as failure; status 5 (VIRAL), for example,
                            // shows the error dialog instead of finishing sign-up.
                            if (registerStatusOk) {
                                ((App) getActivity().getApplication()).trackEvent("register", "");

                                // Save user status only if positive.
                                initResponse2.setStatus(status);
                                ((MainActivity) getActivity()).handleSignupDone();
                            }
                        }

                        // Reached both for a call error and for a status other than 3 or 4.
                        if (!registerStatusOk)
                            showRegisterError();
                    }
                }

                @Override
                public void onCancelled() {
                }
            });
            mRegister.call();
        }
        else
        {
            Logger.l("image not uploaded yet...");

            // Polling runs every 500 ms while an upload is in progress and every 1000 ms
            // otherwise. For example, with no upload and profile.jpg present, an upload starts and
            // the next check comes after 1000 ms, then every 500 ms until the preference turns
            // true. With no file, nothing uploads and checks repeat every 1000 ms.
            int nextTime = 500;

            if (!mUploadingImage)
            {
                File file = FileUtils.getOutputMediaFile(getActivity(), "profile.jpg", false);
                if (null != file)
                {
                    mUploadingImage = true;
                    // Sets the flag before the worker thread starts so the next poll does not
                    // start a duplicate upload.
                    uploadProfileImage(mInitResponse.getObdarexId());
                }

                nextTime = 1000;
            }

            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startRegister();
                }
            }, nextTime);
        }

    }

    private void showRegisterError()
    {
        // Skipped when detached; otherwise pressing OK hands control to the subclass through
        // restartRegister, which does nothing in this class.
        if (null != getActivity()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setIcon(android.R.drawable.ic_dialog_alert);
            builder.setTitle(R.string.register_error_title);
            builder.setMessage(R.string.register_error_msg);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    restartRegister();
                }
            });
            builder.show();
        }
    }

    private void downloadFacebookImage()
    {
        // Tries to restore a cached session when none is open; if that also fails the method does
        // nothing and the onResume retry loop calls it again later.
        if (Session.getActiveSession() == null || !Session.getActiveSession().isOpened())
        {
            Session.openActiveSessionFromCache(getActivity());
        }

        Session activeSession = Session.getActiveSession();

        if (null != activeSession && activeSession.isOpened()) {
            Bundle params = new Bundle();
            // With redirect disabled, the Graph API answers with JSON holding data.url instead of
            // the image bytes, and the URL is then loaded separately.
            params.putBoolean("redirect", false);
            int facebookImageSize = 400;
            params.putInt("width", facebookImageSize);
            params.putInt("height", facebookImageSize);

            Request request = new Request(activeSession, "/me/picture", params, HttpMethod.GET,
                    new Request.Callback()
                    {
                        @Override
                        public void onCompleted(Response response)
                        {
                            // A missing graph object or field throws here and is ignored, leaving
                            // mImageLoaded false so the retry loop tries again.
                            try
                            {
                                JSONObject jsonObject = response.getGraphObject().getInnerJSONObject().getJSONObject("data");
                                String imageURL = jsonObject.getString("url");
                                Logger.l(imageURL);

                                RequestCreator rc = ImageLoader.with(getActivity().getApplicationContext()).load(imageURL);

                                rc.into(new Target() {
                                    @Override
                                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                                        // Set before the null checks, so even a null bitmap or a
                                        // detached fragment stops further retries.
                                        mImageLoaded = true;
                                        Logger.l("======= mImageLoaded = true");
                                        Logger.l("profile image loaded from facebook");
                                        if (null != getActivity() && null != bitmap) {
                                            getImageView().setImageBitmap(bitmap);
                                            // Saving as profile.jpg lets later onResume calls and
                                            // uploadProfileImage use the local file instead of the
                                            // network.
                                            FileUtils.save(getActivity(), bitmap, "profile.jpg");
                                        }

                                    }

                                    @Override
                                    public void onBitmapFailed() {
                                        Logger.l("profile image loaded from facebook FAILED");
                                    }
                                });
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    });
            request.executeAsync();
        }

    }

    private void resizeLayout(View view)
    {
        Point size = ViewUtils.getScreenSize(mImage.getContext());

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mImage.getLayoutParams();
        // Image is a square 56% of screen width, e.g. 1080 px wide gives 604 px; the overlay is 10
        // dp smaller in each dimension.
        params.width = (int) (size.x * 0.56F);
        params.height = params.width;
        mImage.setLayoutParams(params);

        FrameLayout.LayoutParams uploadLP = (FrameLayout.LayoutParams) mUploadOverlay.getLayoutParams();
        uploadLP.width = params.width - ViewUtils.dipToPixels(getActivity(), 10);
        uploadLP.height = params.height - ViewUtils.dipToPixels(getActivity(), 10);
        mUploadOverlay.setLayoutParams(uploadLP);

        View cameraView = view.findViewById(R.id.camera);
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) cameraView.getLayoutParams();
        // Camera button is sized from the image: with a 604 px image it is 117 px square, with a
        // 15 px top margin and a 57 px left margin.
        params2.width = (int) (params.width * 0.195F);
        params2.height = params2.width;
        params2.topMargin = (int) (params.height * 0.025F);
        params2.leftMargin = (int) (params.width * 0.095F);
        cameraView.setLayoutParams(params2);

        TextView textView = (TextView) view.findViewById(R.id.me);
        textView.setTypeface(FontUtils.getFont(getActivity(), FontUtils.Font.REGULAR));


        ImageView ribbon = (ImageView) view.findViewById(R.id.ribbon);
        FrameLayout.LayoutParams ribbonParams = (FrameLayout.LayoutParams) ribbon.getLayoutParams();
        // Ribbon is 113.5% of the image width with a fixed aspect ratio: 604 px gives 685 px wide
        // and 118 px high.
        ribbonParams.width = (int) (params.width * 1.135F);
        ribbonParams.height = (int) (ribbonParams.width * 0.1723F);
        ribbon.setLayoutParams(ribbonParams);

        View grayBg = view.findViewById(R.id.gray_bg);
        RelativeLayout.LayoutParams relativeParams = (RelativeLayout.LayoutParams) grayBg.getLayoutParams();
        // Gray background fills the height left after 90 dp and 85% of the image; e.g. 1920 px
        // high with 90 dp as 270 px and a 604 px image gives 1136 px.
        relativeParams.height = (int) (size.y - ViewUtils.dipToPixels(getActivity(), 90)
                                - (params.height * 0.85F));
        grayBg.setLayoutParams(relativeParams);
    }

    private void initCameraButton(View view)
    {
        View cameraView = view.findViewById(R.id.camera);
        // The click is routed to the subclass's onPhotoClicked.
        cameraView.setOnClickListener(new SafeOnClickListener() {
            @Override
            public void handleOnClick(View v) {
                onPhotoClicked();
            }
        });
    }

    private void uploadProfileImage(final String obdarexId) {
        Logger.l("uploadProfileImage");
        // Runs on a worker thread because Picasso's get() loads synchronously and cannot run on
        // the main thread.
        Thread thread = new Thread(new Runnable() {
            private Bitmap mBitmap;

            @Override
            public void run() {
                try {
                    File file = FileUtils.getOutputMediaFile(getActivity(), "profile.jpg", false);
                    if (null != file) {
                        mBitmap = ImageLoader.with(getActivity().getApplicationContext()).load(file).get();
                    }
                    else
                    {
                        // No local file means the picture is fetched from the Graph API at 43% of
                        // screen width (e.g. 464 px on a 1080 px screen) and then written to
                        // profile.jpg as a JPEG at quality 100.
                        int cardWidth = (int) (ViewUtils.getScreenSize(getActivity().getApplicationContext()).x * 0.43F);
                        // Only the characters after the first four of obdarexId are used as the
                        // Graph user id. A shorter id throws, and the outer catch logs it, so no
                        // upload happens.
                        final String facebookId = obdarexId.substring(4);
                        final String imageURL = "https://graph.facebook.com/" + facebookId + "/picture?width=" + cardWidth + "&height=" + cardWidth;
                        mBitmap = ImageLoader.with(getActivity().getApplicationContext()).load(imageURL).get();
                        
                        try
                        {
                            FileOutputStream output = new FileOutputStream(file);
                            if (null != output)
                            {
                                mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                                output.close();
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.l(e);
                        }
                    }
                } catch (Exception e) {
                    Logger.l(e);
                }

                // Upload is skipped when no bitmap was obtained or the fragment has detached.
                if (mBitmap != null && null != getActivity())
                {
                    if (!mBitmap.isRecycled())
                    {
                        mUploadImageThread = new SetProfileImage(getActivity(), mBitmap);
                        // The bitmap is recycled right after SetProfileImage is constructed, so
                        // its pixels are released before the call itself starts on the UI thread.
                        mBitmap.recycle();

                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                uploadProfileImage(mUploadImageThread);
                            }
                        });
                    }
                }
            }
        });

        thread.start();
    }

    private void uploadProfileImage(SetProfileImage method)
    {
        method.setListener(new APIMethod.APIMethodListener()
        {
            @Override
            public void onPreCall()
            {

            }

            @Override
            public void onPostCall(APIMethod method)
            {
                Logger.l("reupload profile image done: hasError=" + method.hasError());
                // Cleared on both outcomes so a later startRegister poll may try a new upload
                // after a failure path resets polling.
                mUploadingImage = false;
                if (!method.hasError())
                {
                    Logger.l("======= mImageUploaded = true");
                    // This preference is what the pending startRegister poll waits for before it
                    // sends the registration.
                    Pref.setPrefBoolean("profile_image_uploaded", true);
                }
                else
                {
                    // A failed upload ends the whole attempt: pending polls are cancelled, the
                    // dialog closes and the error dialog leads to restartRegister.
                    mHandler.removeCallbacksAndMessages(null);
                    mRegisterDialog.dismiss();
                    showRegisterError();
                }
            }

            @Override
            public void onCancelled() {

            }
        });

        method.call();
    }
}
