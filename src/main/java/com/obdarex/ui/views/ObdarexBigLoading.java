/*
 * Draws an animated loading figure pinned to the bottom-left of the view: a face cycling through
 * three frames behind a large rotating wheel, with medium and small wheels meshed above and to the
 * right. Each onDraw measures the time since the last frame, advances the face frame and the
 * shared angle, and ends with invalidate so it redraws continuously.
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

public class ObdarexBigLoading extends ImageView {
    /**
     * Degrees per second; at a 16 ms frame, the angle advances about 1.9°.
     */
    private static final int ROTATE_SPEED = 120;
    /**
     * Maps each animation step to a face bitmap; each of the three faces shows once per cycle.
     */
    private static final int[] FACE_FRAMES = new int[]{0, 1, 2};

    private Paint mPaint;
    private float mAngle;
    private Bitmap mCircleBig, mCircleMedium, mCircleSmall;
    private Bitmap[] mFace;
    private int mFaceFrame;
    private float mFaceAccumTime;
    private long mLastDrawTime;


    public ObdarexBigLoading(Context context) {
        super(context);
        init(context);
    }

    public ObdarexBigLoading(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The first frame only sets the clock, so its dt is 0.
        if (0 == mLastDrawTime) {
            mLastDrawTime = System.currentTimeMillis();
        }
        float dt = (System.currentTimeMillis() - mLastDrawTime) / 1000.0f;
        mLastDrawTime = System.currentTimeMillis();
        mFaceAccumTime += dt;
        // Leftover time is dropped on each switch, so a face frame lasts at least 0.15 s.
        if (mFaceAccumTime > 0.15f) {
            mFaceAccumTime = 0;
            mFaceFrame = (mFaceFrame + 1) % FACE_FRAMES.length;
        }
        mAngle += (ROTATE_SPEED * dt);

        // Draw big circle
        float x = mCircleBig.getWidth() / 2;
        float y = getHeight() - mCircleBig.getHeight() / 2;

        // Draw face
        Bitmap face = mFace[FACE_FRAMES[mFaceFrame]];
        canvas.drawBitmap(face, x - face.getWidth() / 2, y - face.getHeight() / 2, mPaint);
        canvas.save();
        canvas.rotate(mAngle, x, y);
        canvas.drawBitmap(mCircleBig, x - mCircleBig.getWidth() / 2, y - mCircleBig.getHeight() / 2, mPaint);
        canvas.restore();

        // Draw medium circle
        x += mCircleBig.getWidth() / 2 + mCircleMedium.getWidth() * 0.13f;
        y -= mCircleBig.getHeight() / 2 + mCircleMedium.getHeight() * 0.18f;
        canvas.save();
        // Negated angle with a fixed 50° offset, so it turns against the big wheel.
        canvas.rotate(-mAngle - 50f, x, y);
        canvas.drawBitmap(mCircleMedium, x - mCircleMedium.getWidth() / 2, y - mCircleMedium.getHeight() / 2, mPaint);
        canvas.restore();

        // Draw Small circle
        x += mCircleMedium.getWidth() * 0.47f;
        y += mCircleMedium.getHeight() * 0.49f;
        canvas.save();
        // The small wheel turns in the big wheel's direction, against the medium wheel beside it.
        canvas.rotate(mAngle, x, y);
        canvas.drawBitmap(mCircleSmall, x - mCircleSmall.getWidth() / 2, y - mCircleSmall.getHeight() / 2, mPaint);
        canvas.restore();

        invalidate();
    }

    private void init(Context context) {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xff4a6f99);
        mPaint.setTextAlign(Paint.Align.CENTER);

        mCircleBig = BitmapFactory.decodeResource(context.getResources(), R.drawable.large_wheel);
        mCircleMedium = BitmapFactory.decodeResource(context.getResources(), R.drawable.meduim_wheel);
        mCircleSmall = BitmapFactory.decodeResource(context.getResources(), R.drawable.small_wheel);

        mFace = new Bitmap[3];
        mFace[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_big_1);
        mFace[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_big_2);
        mFace[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_big_3);
    }
}
