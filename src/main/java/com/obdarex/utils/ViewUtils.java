/*
 * View helpers: loading a profile picture through ImageLoader, placing and sizing a view, screen
 * size, dp and sp conversion, fixed alpha, showing or hiding the soft keyboard, and capturing a
 * snapshot. grabSnapshot copies the root view's drawing cache into a memory-mapped temporary file,
 * turns the cache off, rebuilds a bitmap from the file, blurs it and stores it on App under
 * "snapshot".
 */
package com.obdarex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obdarex.App;
import com.obdarex.ImageLoader;
import com.obdarex.Logger;
import com.lorlalia.R;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

public class ViewUtils {
    public static void setFacebookProfileImage(ImageView iv, String obdarexId, int cardWidth, Target t) {
        // The first four characters of the id are dropped to form the id placed in the Graph
        // picture URL, which requests a square image cardWidth pixels wide.
        String facebookId = obdarexId.substring(4);
        String imageURL = "https://graph.facebook.com/"+facebookId+"/picture?width="+cardWidth+"&height="+cardWidth;
        RequestCreator rc = ImageLoader.with(iv.getContext().getApplicationContext()).load(imageURL);
        // With no Target the image loads into the ImageView; otherwise the Target receives it and
        // the ImageView only supplies the context.
        if (t == null) {
            rc.into(iv);
        } else {
            rc.into(t);
        }
    }

    /**
     * Resizes a given view based on the parent activity and view to be resized
     */
    public static View resizeView(Activity activity, int viewId, float left, float top, float width, float height) {
        View v =  activity.findViewById(viewId);
        // The view's parent must accept FrameLayout.LayoutParams; float values are truncated to
        // whole pixels and only left and top margins are set.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) width, (int) height);
        params.setMargins((int) left, (int) top, 0, 0);
        v.setLayoutParams(params);
        return v;
    }

    /**
     * Gets the size of the screen depending on version of Android
     */
    public static Point getScreenSize(Context context) {
        Point size = new Point();
        if (context != null) {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            try {
                // getSize is found by reflection; if that lookup or call fails, the deprecated
                // getWidth and getHeight are used. A null context returns a (0, 0) point.
                Method newGetSize = Display.class.getMethod("getSize", Point.class);
                newGetSize.invoke(display, size);
            } catch (Exception e) {
                size = new Point(display.getWidth(), display.getHeight());
            }
        }
        return size;
    }

    /**
     * Converts DP values to pixels
     */
    public static int dipToPixels(Context context, int dip) {
        Resources r = context.getResources();
        // The result is truncated, e.g. 10 dp at density 1.5 gives 15 px.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, r.getDisplayMetrics());
    }

    /**
     * Converts SP value to pixels, to depend on textViews dimensions
     */
    public static int spToPixels(Context context, int sp) {
        Resources r = context.getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics());
    }

    public static void setAlpha(View view, float alpha) {
        // A zero-length animation with fillAfter keeps the view drawn at the given alpha without
        // changing the view's own alpha property.
        AlphaAnimation alphaAnimation = new AlphaAnimation(alpha, alpha);
        alphaAnimation.setDuration(0);
        alphaAnimation.setFillAfter(true);
        view.startAnimation(alphaAnimation);
    }

    public static void hideKeyboard(EditText edit) {
        InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hiding uses the editor's window token, so the editor must be attached to a window.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    public static void showKeyboard(EditText edit) {
        InputMethodManager imm = (InputMethodManager) edit.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED asks for the keyboard even when the user did not explicitly request it.
        imm.showSoftInput(edit, InputMethodManager.SHOW_FORCED);
    }



    public static void grabSnapshot(Activity activity) {
        View v1 = activity.getWindow().getDecorView().findViewById(android.R.id.content).findViewById(R.id.root); 
        v1.setDrawingCacheEnabled(true);
        Bitmap bitmap = v1.getDrawingCache();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        MappedByteBuffer mappedByteBuffer = null;
        RandomAccessFile randomAccessFile = null;
        FileChannel channel = null;
        File tmpSS = null;
        try {
            tmpSS = FileUtils.getOutputMediaFile(activity, "tempss.dat"); 
            randomAccessFile = new RandomAccessFile(tmpSS, "rw");
            channel = randomAccessFile.getChannel();
            // The mapping holds 4 bytes per pixel, matching ARGB_8888, e.g. a 100 x 50 view maps
            // 20000 bytes.
            mappedByteBuffer = channel.map(FileChannel.MapMode.READ_WRITE, 0, width*height*4);
            bitmap.copyPixelsToBuffer(mappedByteBuffer);
        } catch (Exception e) {
            Logger.l(e);
        }
        // Pixels were copied into the mapped file first because disabling the drawing cache lets
        // the cached bitmap go.
        v1.setDrawingCacheEnabled(false);
        try {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            ((Buffer) mappedByteBuffer).position(0);
            bitmap.copyPixelsFromBuffer(mappedByteBuffer);
            channel.close();
            randomAccessFile.close();
        } catch (Exception e) {
            Logger.l(e);
        }
        if (bitmap != null) {
            // The Blur.fastblur result with argument 20 replaces the rebuilt bitmap.
            bitmap = Blur.fastblur(activity, bitmap, 20);
        }
        // The stored bitmap goes on the App object under the key "snapshot" for later retrieval.
        if (bitmap != null) {
            ((App)activity.getApplication()).setObject("snapshot", bitmap);
        }
    }
}
