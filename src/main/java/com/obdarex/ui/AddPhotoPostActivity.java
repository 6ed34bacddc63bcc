/*
 * Posts a photo with text, privacy, bubbles and a Facebook share flag, reusing the form from
 * ShareImageActivity and adding an upload overlay. startPost scales the chosen image, sends it
 * with SetImagePost and starts ProgressUpdater, which fills the bar on a timer until the request
 * is done or cancelled. A failed request or failed scale hides the overlay and re-enables posting;
 * success closes the activity.
 */
package com.obdarex.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.obdarex.Logger;
import com.obdarex.api.APIMethod;
import com.obdarex.api.methods.obdarex.SetImagePost;
import com.obdarex.ui.views.UploadProgressBar;
import com.obdarex.utils.ImageUtils;
import com.lorlalia.R;

public class AddPhotoPostActivity extends ShareImageActivity {

    private View mUploadLayer;
    private UploadProgressBar mProgress;
    private SetImagePost mRequest;
    private ProgressUpdater mProgressUpdater;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUploadLayer = findViewById(R.id.upload_progress_layer);
        mProgress = (UploadProgressBar)mUploadLayer.findViewById(R.id.progress);
    }

    @Override
    protected int getLayout() {
        return R.layout.activity_add_photo_post;
    }

    @Override
    protected void startPost() {
        mProgress.setProgress(0f);
        mUploadLayer.setVisibility(View.VISIBLE);

        String filePath = getImageFileName();
        // A null bitmap means the file could not be read or scaled, and cancelUpload restores the
        // form.
        Bitmap bm = ImageUtils.getScaledImage(filePath, 600, 600);
        if ( bm != null ) {
            String oid = getPostOption().getOptionId();
            mRequest = new SetImagePost(this, bm, oid, getPrivacy(), getText(), 0,
                    getBubbles(), shouldShareToFacebook());
            mRequest.setListener(new APIMethod.APIMethodListener() {
                @Override
                public void onPreCall() {}
                @Override
                public void onPostCall(APIMethod method) {
                    if ( method.hasError() ) {
                        cancelUpload();
                    } else {
                        onUploadDone();
                    }
                }
                @Override
                public void onCancelled() {}
            });
            mRequest.call();

            mProgressUpdater = new ProgressUpdater(mRequest);
            mProgressUpdater.start();

        } else {
            cancelUpload();
        }
    }

    @Override
    protected void onCancel() {
        // Cancel while uploading only stops the upload and keeps the form; otherwise it leaves the
        // activity.
        if (mUploadLayer.getVisibility() == View.VISIBLE) {
            cancelUpload();
        } else {
            finish();
        }
    }

    void cancelUpload() {
        mUploadLayer.setVisibility(View.GONE);
        enablePostButton(true);

        if ( mRequest != null ) {
            mRequest.cancel();
            mRequest = null;
        }
    }

    private void onUploadDone() {
        finish();
    }

    /**
     * The bar shows elapsed time, not bytes sent: it climbs over 4 seconds and then stays full
     * until the request ends.
     */
    private class ProgressUpdater extends Thread {

        private SetImagePost mMethod;
        int mOldValue;

        public ProgressUpdater(SetImagePost method) {
            mMethod = method;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            while( !mMethod.isCancelled() && !mMethod.isDone() ) {

                // After 1000 ms, for example, progress is 0.25 and p is 25; the bar is updated
                // only when this whole percent changes.
                float progress = (System.currentTimeMillis() - startTime) / 4000f;
                if ( progress > 1f ) {
                    progress = 1f;
                }

                int p = (int)(100 * progress);
                if ( p != mOldValue ) {
                    Logger.l("Progress: " + p);
                    mOldValue = p;
                    mProgress.setProgress(progress);
                }
            }
        }
    }
}
