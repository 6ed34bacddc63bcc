/*
 * Draws a loading animation centred in the view: a blinking face beneath a circle rotating at 120
 * degrees per second. Each onDraw advances the frame timer and angle by the time since the
 * previous frame and calls invalidate to keep redrawing.
 */
package com.obdarex.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.lorlalia.R;

public class ObdarexLoading extends ImageView {
    private static final int ROTATE_SPEED = 120;
    /**
     * Steps through the open face five times, then the closed face once. At 0.2 s a step, the face
     * is closed for 0.2 s in every 1.2 s.
     */
    private static final int[] FACE_FRAMES = new int[]{0, 0, 0, 0, 0, 1};

    private Paint mPaint;
    private Bitmap[] mFace;
    private Bitmap mCircle;
    private float mAngle;
    private float mFaceAccumTime;
    private int mFaceFrame;
    private long mLastDrawTime;


    public ObdarexLoading(Context context) {
        super(context);
        init(context);
    }

    public ObdarexLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first frame only sets the clock, giving it a dt of 0.
        if (0 == mLastDrawTime) {
            mLastDrawTime = System.currentTimeMillis();
        }
        float dt = (System.currentTimeMillis() - mLastDrawTime) / 1000.0f;
        mLastDrawTime = System.currentTimeMillis();
        mFaceAccumTime += dt;
        // The timer resets to zero rather than subtracting 0.2, so a step lasts at least 0.2 s.
        if (mFaceAccumTime > 0.2f) {
            mFaceAccumTime = 0;
            mFaceFrame = (mFaceFrame + 1) % FACE_FRAMES.length;
        }
        mAngle += (ROTATE_SPEED * dt);

        Bitmap face = mFace[FACE_FRAMES[mFaceFrame]];
        canvas.drawBitmap(face, getWidth() / 2 - face.getWidth() / 2, getHeight() / 2 - face.getHeight() / 2, mPaint);

        // Rotation is about the view centre, where the circle is drawn; save and restore keep the
        // rotation off any later drawing.
        canvas.save();
        canvas.rotate(mAngle, getWidth() / 2, getHeight() / 2);
        canvas.drawBitmap(mCircle, getWidth() / 2 - mCircle.getWidth() / 2, getHeight() / 2 - mCircle.getHeight() / 2, mPaint);
        canvas.restore();

        invalidate();
    }

    private void init(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xff4a6f99);
        mPaint.setTextAlign(Paint.Align.CENTER);

        mCircle = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_circle);

        mFace = new Bitmap[2];
        mFace[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.loaidng_open);
        mFace[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_close);
    }
}
