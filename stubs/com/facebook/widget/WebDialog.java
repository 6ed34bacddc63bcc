// Stand-in for the Facebook SDK's WebDialog: the feed dialog completes at once for the local account; nothing is posted.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog {

    private final Bundle mParameters;
    private OnCompleteListener mListener;

    public interface OnCompleteListener {
        public void onComplete(Bundle values, FacebookException error);
    }

    public static class FeedDialogBuilder {
        private final Bundle mParameters;

        public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
            mParameters = parameters;
        }

        public WebDialog build() {
            return new WebDialog(mParameters);
        }
    }

    private WebDialog(Bundle parameters) {
        mParameters = parameters;
    }

    public void setOnCompleteListener(OnCompleteListener listener) {
        mListener = listener;
    }

    public void show() {
        Log.d("FacebookStandIn", "feed dialog: " + mParameters);
        // This shows nothing and completes on the main thread with a made-up post_id, where the
        // real dialog shows the feed page.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bundle values = new Bundle();
                values.putString("post_id", "local_" + System.currentTimeMillis());
                mListener.onComplete(values, null);
            }
        });
    }
}
