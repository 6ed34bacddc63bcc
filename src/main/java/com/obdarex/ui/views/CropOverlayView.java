/*
 * Draws a translucent white mask over everything except a square crop rectangle. One finger drags
 * the square and a pinch resizes it. Drags go from onTouchEvent to updateCropPosition, which
 * clamps the square and redraws. Pinches go to the ScaleGestureDetector listener built in init,
 * which rescales the square around its centre. Both paths, onDraw's first-draw sizing and
 * setBounds all write the same mCropRect that getRect returns.
 */
package com.obdarex.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

import com.obdarex.Logger;
import com.obdarex.utils.ViewUtils;

public class CropOverlayView extends FrameLayout {

    private static final int INVALID_POINTER_ID = -1;

    private Paint mPaint;
    /**
     * The crop square in view pixels; a width of 0 means it has not been sized yet, and onDraw
     * sizes it on first draw.
     */
    private Rect mCropRect;
    private Rect mOverlayRect;


    /**
     * Last position of the tracked pointer; each move applies only the change since this point.
     */
    private float mLastTouchX;
    private float mLastTouchY;
    /**
     * Kept as a pointer ID rather than an index, because a pointer's index can change when other
     * fingers go down or up.
     */
    private int mActivePointerId;

    private ScaleGestureDetector mScaleDetector;

    /**
     * Vertical band that drags keep the square within; updateCropPosition treats a bottom of 0 or
     * less as no lower limit.
     */
    private float mBoundTopY;
    private float mBoundBottomY;

    public CropOverlayView(Context context) {
        super(context);
        init(context);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Returns the live rectangle, not a copy, so later drags and pinches change what the caller
     * holds.
     */
    public Rect getRect() {
        return mCropRect;
    }

    /**
     * Stores the band, then fits the square into it once the view has width. Example: width 1080
     * px, with 100 dp as 300 px, gives size 780. Bounds 200 to 900 span 700, which is less than
     * 780, so the side becomes 560, left 260 and top 280, and the clamp below keeps the square
     * inside the band. When the band is tall enough, the size stays and only the clamp runs.
     */
    public void setBounds(float top, float bottom) {
        mBoundTopY = top;
        mBoundBottomY = bottom;

        // Before layout, getWidth() is 0, so size is not positive and only the bounds are stored.
        int size = getWidth() - ViewUtils.dipToPixels(getContext(), 100);
        if (size > 0) {
            if (mBoundBottomY - mBoundTopY < size) {
                size = (int) ((mBoundBottomY - mBoundTopY) * 0.8f);
                mCropRect.left = getWidth() / 2 - size / 2;
                mCropRect.right = mCropRect.left + size;
                mCropRect.top = size / 2;
                mCropRect.bottom = mCropRect.top + size;
            }

            updateCropPosition(0, 0);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Let the ScaleGestureDetector inspect all events.
        mScaleDetector.onTouchEvent(ev);

        // Dragging is skipped while a pinch runs, so the two gestures never move the square at the
        // same time.
        if (!mScaleDetector.isInProgress()) {
            final int action = MotionEventCompat.getActionMasked(ev);

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);

                    // Remember where we started (for dragging)
                    mLastTouchX = x;
                    mLastTouchY = y;
                    // Save the ID of this pointer (for dragging)
                    mActivePointerId = MotionEventCompat.getPointerId(ev, 0);
                    break;
                }

                case MotionEvent.ACTION_MOVE: {
                    // Find the index of the active pointer and fetch its position
                    final int pointerIndex =
                            MotionEventCompat.findPointerIndex(ev, mActivePointerId);

                    final float x = MotionEventCompat.getX(ev, pointerIndex);
                    final float y = MotionEventCompat.getY(ev, pointerIndex);

                    // Calculate the distance moved
                    final float dx = x - mLastTouchX;
                    final float dy = y - mLastTouchY;


                    // The stored touch point is updated below even when clamping stopped the
                    // square, so movement past an edge is dropped rather than saved up.
                    updateCropPosition(dx, dy);


                    // Remember this touch position for the next move event
                    mLastTouchX = x;
                    mLastTouchY = y;

                    break;
                }

                case MotionEvent.ACTION_UP: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_CANCEL: {
                    mActivePointerId = INVALID_POINTER_ID;
                    break;
                }

                case MotionEvent.ACTION_POINTER_UP: {
                    final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                    final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);

                    if (pointerId == mActivePointerId) {
                        // This was our active pointer going up. Choose a new
                        // active pointer and adjust accordingly.
                        final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                        mLastTouchX = MotionEventCompat.getX(ev, newPointerIndex);
                        mLastTouchY = MotionEventCompat.getY(ev, newPointerIndex);
                        mActivePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                    } else {
                        // The active pointer stays; resync its position, which was not
                        // tracked while a pinch was running.
                        final int activeIndex =
                                MotionEventCompat.findPointerIndex(ev, mActivePointerId);
                        mLastTouchX = MotionEventCompat.getX(ev, activeIndex);
                        mLastTouchY = MotionEventCompat.getY(ev, activeIndex);
                    }
                    break;
                }
            }
        }

        // Always consumes the event, so this view keeps receiving the rest of each gesture.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // First-draw sizing, when the width is known. Example: width 1080 with 100 dp as 300 px
        // gives a 780 square with left 150, right 930, top 390 and bottom 1170.
        if (mCropRect.width() == 0) {
            int size = getWidth() - ViewUtils.dipToPixels(getContext(), 100);
            mCropRect.left = getWidth() / 2 - size / 2;
            mCropRect.right = mCropRect.left + size;
            mCropRect.top = size / 2;
            mCropRect.bottom = mCropRect.top + size;
        }

        // Four bands around the square are drawn at alpha 220 of 255, and the square itself is
        // never painted.
        mPaint.setAlpha(220);

        mOverlayRect.left = 0;
        mOverlayRect.right = getWidth();
        mOverlayRect.top = 0;
        mOverlayRect.bottom = mCropRect.top;
        canvas.drawRect(mOverlayRect, mPaint);


        // The side strips span only the square's height, so they don't overlap the top and bottom
        // bands.
        mOverlayRect.left = 0;
        mOverlayRect.right = mCropRect.left;
        mOverlayRect.top = mCropRect.top;
        mOverlayRect.bottom = mCropRect.bottom;
        canvas.drawRect(mOverlayRect, mPaint);


        mOverlayRect.left = mCropRect.right;
        mOverlayRect.right = getWidth();
        mOverlayRect.top = mCropRect.top;
        mOverlayRect.bottom = mCropRect.bottom;
        canvas.drawRect(mOverlayRect, mPaint);

        mOverlayRect.left = 0;
        mOverlayRect.right = getWidth();
        mOverlayRect.top = mCropRect.bottom;
        mOverlayRect.bottom = getHeight();
        canvas.drawRect(mOverlayRect, mPaint);


    }

    private void init(Context context) {
        mActivePointerId = INVALID_POINTER_ID;
        mPaint = new Paint();
        mPaint.setColor(Color.WHITE);

        mCropRect = new Rect();
        mOverlayRect = new Rect();

        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            float mScaleFactor = 1.0f;
            float mIntialSize = 0;
            float mCenterX;
            float mCenterY;

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Snapshot of size and centre at pinch start. Each onScale scales this snapshot,
                // not the current rectangle, so integer truncation doesn't build up; sizes come
                // from the width alone, so the result stays square.
                mIntialSize = mCropRect.width();
                mScaleFactor = 1.0f;
                mCenterX = mCropRect.left + mCropRect.width() / 2;
                mCenterY = mCropRect.top + mCropRect.height() / 2;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {

                float prevScale = mScaleFactor;

                // getScaleFactor is the change since the last event, so multiplying keeps a
                // running factor for the whole pinch.
                mScaleFactor *= detector.getScaleFactor();

                // Don't let the object get too small or too large.
                mScaleFactor = Math.max(0.1f, Math.min(mScaleFactor, 5.0f));

                Logger.l("mScaleFactor:" + mScaleFactor);


                // Example: a start size of 600 at centre (540, 700) with factor 1.2 gives 720,
                // with left 180, top 340, right 900 and bottom 1060.
                float newSize = mIntialSize * mScaleFactor;
                float newLeft = mCenterX - newSize / 2;
                float newTop = mCenterY - newSize / 2;
                float newRight = mCenterX + newSize / 2;
                float newBottom = mCenterY + newSize / 2;

                // A size that would cross a view edge is rejected and the factor restored, so the
                // next event continues from the last accepted size. Only the view edges limit a
                // pinch, not the setBounds band.
                if (newLeft < 0 || newTop < 0 || newRight >= getWidth() || newBottom >= getHeight()) {
                    mScaleFactor = prevScale;
                } else {
                    mCropRect.left = (int) newLeft;
                    mCropRect.top = (int) newTop;
                    mCropRect.right = (int) newRight;
                    mCropRect.bottom = (int) newBottom;
                }


                invalidate();
                return true;
            }
        });

    }

    /**
     * Moves the square by (dx, dy) without resizing it. Clamps in order: left to 0, top to
     * mBoundTopY, bottom to mBoundBottomY when that is positive, then right and bottom to the
     * view. The view checks run last, so they win over the band. Example: left 900 and width 300
     * in a 1080-wide view gives right 1200, so right becomes 1080 and left 780.
     */
    private void updateCropPosition(float dx, float dy) {

        float fLeft = mCropRect.left + dx;
        if (fLeft < 0) fLeft = 0;

        float fTop = mCropRect.top + dy;
        if (fTop < mBoundTopY) fTop = mBoundTopY;


        int iWidth = mCropRect.width();
        int iHeight = mCropRect.height();

        if (mBoundBottomY > 0 && (fTop + iHeight) > mBoundBottomY) {
            fTop = mBoundBottomY - iHeight;
        }

        mCropRect.left = (int) fLeft;
        mCropRect.top = (int) fTop;
        mCropRect.right = mCropRect.left + iWidth;
        if (mCropRect.right > getWidth()) {
            mCropRect.right = getWidth();
            mCropRect.left = mCropRect.right - iWidth;
        }
        mCropRect.bottom = mCropRect.top + iHeight;
        if (mCropRect.bottom > getHeight()) {
            mCropRect.bottom = getHeight();
            mCropRect.top = mCropRect.bottom - iHeight;
        }


        invalidate();
    }


}
