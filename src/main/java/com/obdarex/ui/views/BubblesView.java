/*
 * Animates word bubbles that fade in and drift across the view; tapping one bursts it, and an
 * optional fan image in the bottom-left corner cycles through four speed levels. Everything is
 * driven from onDraw, which ends with invalidate so it runs every frame. The first frame lays out
 * a grid of spawn points; later frames spawn a bubble at most every 300 ms, up to five on screen,
 * then move, draw and cull them. Words form a pool in mWords: spawning removes one, and a bubble
 * leaving the screen puts its word back, but a burst does not. setWords must run before addWord or
 * removeWord, which use mWords directly.
 */
package com.obdarex.ui.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.obdarex.Globals;
import com.obdarex.api.data.BubbleOption;
import com.obdarex.utils.FontUtils;
import com.obdarex.utils.SoundUtils;
import com.obdarex.utils.ViewUtils;
import com.lorlalia.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.ListIterator;

public class BubblesView extends FrameLayout {

    /**
     * The return value decides whether the tapped bubble disappears; with no listener set, every
     * tapped bubble bursts.
     */
    public interface OnBubbleBurstListener {
        /**
         *
         * @param bubble - The bubble that got burst.
         * @return boolean - true if removed, false if not.
         */
        boolean onBubbleBurst(BubbleOption bubble);
    }

    /**
     * Per-bubble state: mDrawRect is the bitmap's on-screen rectangle, rebuilt from its top-left
     * corner and mScale every frame, and mSpace is the grid point it took, if any.
     */
    private class Bubble {
        public Bitmap mBitmap;
        public Bitmap mIcon;
        public BubbleOption mText;
        public float mTextSize;
        public float mAlpha;
        /**
         * Passed to Math.cos and Math.sin, so it is in radians; the sign of mDirectionChange picks
         * whether it decreases or increases each frame.
         */
        public float mDirection;
        public int mDirectionChange;
        public float mScale;
        /**
         * Base speed in pixels, multiplied by the fan level in animateBubbles.
         */
        public float mSpeed;
        RectF mDrawRect;
        public PointF mSpace;
    }

    private static final float MIN_SPEED = 0.2f;
    private static final float MAX_SPEED = 0.4f;
    private static final float MAX_ANGLE = 10.0f;
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 1.0f;
    private static final float MIN_ALPHA = 1.0f;
    private static final float MAX_ALPHA = 1.0f;
    private static final long DELAY_BETWEEN_BUBBLES = 300L;
    private static final int MAX_BUBBLES_ON_SCREEN = 5;
    private Paint mPaint;
    private Paint mTextPaint;
    private Rect mSrcRect;
    /**
     * Free spawn points from createAvailSpaces. A point is removed when a bubble takes it and is
     * added back only when that bubble is burst.
     */
    private ArrayList<PointF> mAvailSpaces;
    private ArrayList<Bubble> mBubbles;
    private ArrayList<BubbleOption> mWords;
    private OnBubbleBurstListener mListener;
    private long mLastDrawTime;
    private Bitmap[] mBubbleImages;
    private Bitmap[] mFanImages;
    private int mFanPadding;
    /**
     * Fan level from 0 to 3; it indexes mFanImages and multiplies bubble speed by 1 to 4.
     */
    private int mFanPower;
    private boolean mShowVent;
    private long mLastBubbleCreateTime;
    /**
     * While paused, bubbles are still drawn, but none spawn, move or get culled.
     */
    private boolean mPaused;

    public BubblesView(Context context) {
        super(context);
        init(context);
    }

    public BubblesView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mBubbles = new ArrayList<Bubble>();
        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(0xffffffff);
        mTextPaint.setTypeface(FontUtils.getFont(context, FontUtils.Font.COND_BOLD));
        mTextPaint.setTextAlign(Paint.Align.CENTER);

        // Create paint only once!
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setColor(0xffffffff);
        mPaint.setTypeface(FontUtils.getFont(context, FontUtils.Font.COND_BOLD));
        mPaint.setTextAlign(Paint.Align.CENTER);

        // Load images
        mBubbleImages = new Bitmap[3];
        mBubbleImages[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bubble1);
        mBubbleImages[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bubble2);
        mBubbleImages[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.bubble3);

        // Load other images...
        mFanImages = new Bitmap[4];
        mFanImages[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.fan_0);
        mFanImages[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.fan_1);
        mFanImages[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.fan_2);
        mFanImages[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.fan_3);
        mFanPadding = ViewUtils.dipToPixels(context, 10);

        // Create source rect to support all bubbles icons
        mSrcRect = new Rect(0, 0, mBubbleImages[0].getWidth(), mBubbleImages[0].getHeight());

        // Handle taps on bubbles and on the fan.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A single tap can hit a bubble and the fan in the same event.
                    checkBubbleClick(event.getX(), event.getY());
                    if (mShowVent) {
                        // The fan's hit box runs from x=0 to the image's right edge, and from its
                        // top edge to the bottom of the view.
                        float right = mFanPadding + mFanImages[mFanPower].getWidth();
                        if (event.getX() > 0 && event.getX() < right) {
                            float top = getHeight() - mFanImages[mFanPower].getHeight() - mFanPadding;
                            if (event.getY() > top) {
                                onFanClicked();
                            }
                        }
                    }
                }
                // Returning true consumes every touch event, including moves and ups.
                return true;
            }
        });

        mAvailSpaces = new ArrayList<PointF>();
    }

    /**
     * Builds spawn points from an 8×8 grid, skipping the first row, the last two rows and the
     * outer columns, which leaves 5 rows × 6 columns = 30 cell centres. Example: an 800px-high
     * view gives 100px cells and centre y values from 150 to 550.
     */
    private void createAvailSpaces() {
        int N_ROWS = 8, N_COLS = 8;
        int cellHeight = getHeight() / N_ROWS;
        int cellWidth = getWidth() / N_COLS;
        for (int r = 1; r < N_ROWS - 2; r++)
            for (int c = 1; c < N_COLS - 1; c++) {
                float top = cellHeight * r;
                float left = cellWidth * c;
                mAvailSpaces.add(new PointF(left + (cellWidth / 2), top + (cellHeight / 2)));
            }
    }

    /**
     * Copies the list so pool removals and shuffles leave the caller's list untouched; null leaves
     * an empty pool.
     */
    public void setWords(ArrayList<BubbleOption> texts) {
        // We're going to toy with it, so we need our own list
        mWords = new ArrayList<BubbleOption>();
        if (texts != null) {
            for (BubbleOption ws : texts)
                mWords.add(ws);
            Collections.shuffle(mWords);
        }
    }

    public void showVent(boolean showIt) {
        mShowVent = showIt;
    }

    public void setOnBubbleBurstListener(OnBubbleBurstListener listener) {
        mListener = listener;
    }

    public void pause() {
        mPaused = true;
    }

    public void resume() {
        mPaused = false;
    }

    public void setBubbleTextColor(int color) {
        mTextPaint.setColor(color);
    }

    public void addWord(BubbleOption category) {
        mWords.add(category);
        Collections.shuffle(mWords);
    }

    public void removeWord(BubbleOption category) {
        // Removes only the first equal entry from the pool. A bubble already showing that word
        // stays on screen and puts the word back if it drifts off.
        mWords.remove(category);
    }

    @SuppressLint("DrawAllocation")
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero last-draw time marks the first frame, which sets the clock (so that frame's dt is
        // 0) and builds the spawn grid from the current size.
        if (0 == mLastDrawTime) {
            mLastDrawTime = System.currentTimeMillis();
            createAvailSpaces();
        }
        float dt = (System.currentTimeMillis() - mLastDrawTime) / 1000.0f;
        mLastDrawTime = System.currentTimeMillis();
        // Create a new bubble a time to time
        if (!mPaused && System.currentTimeMillis() - mLastBubbleCreateTime > DELAY_BETWEEN_BUBBLES && mBubbles.size() < MAX_BUBBLES_ON_SCREEN) {
            Bubble b = createNewBubble();
            if (b != null)
                mBubbles.add(b);
        }
        // Same monitor as checkBubbleClick, so a tap on another thread cannot remove bubbles while
        // this block iterates the list.
        synchronized (this) {
            if (!mPaused)
                animateBubbles(dt);
            drawBubbles(canvas);
            if (!mPaused)
                checkBubblesOutside();
        }
        if (mShowVent) {
            canvas.drawBitmap(mFanImages[mFanPower], mFanPadding, getHeight() - mFanPadding - mFanImages[mFanPower].getHeight(), mPaint);
        }
        // Schedules the next frame, keeping the animation running for as long as the view is
        // drawn.
        invalidate();
    }

    private Bubble createNewBubble() {
        mLastBubbleCreateTime = System.currentTimeMillis();
        int width = getWidth(), height = getHeight();
        if (mWords == null || mWords.isEmpty())
            return null;
        Bubble b = new Bubble();
        b.mBitmap = mBubbleImages[(int) (Math.random() * mBubbleImages.length)];
        b.mAlpha = 0;
        // Truncating a value in [-5, 5) gives a whole-number direction from -4 to 4;
        // mDirectionChange starts with the opposite sign, or +1 when the direction is 0.
        b.mDirection = (int) (-MAX_ANGLE / 2 + Math.random() * MAX_ANGLE);
        b.mDirectionChange = b.mDirection > 0 ? -1 : 1;
        b.mScale = MIN_SCALE;
        // Example: in a 1000px-high view, the speed is between 200 and 400.
        b.mSpeed = rand(MIN_SPEED, MAX_SPEED) * height;
        b.mDrawRect = new RectF();
        b.mText = getNextWord();
        if (b.mText == null)
            return null;
        // Make sure text fits in bubble
        float bSize = b.mBitmap.getWidth() * b.mScale;
        // The bubble grows from MIN_SCALE in 5% steps until its width covers the 16sp text plus
        // 20%. Example: a 100px bitmap and 80px text need 96px, reached after 14 steps, at a scale
        // of about 0.99.
        b.mTextSize = ViewUtils.spToPixels(getContext(), 16);
        mPaint.setTextSize(b.mTextSize);
        float textWidth = mPaint.measureText(b.mText.getName()) * 1.2f;
        while (bSize < textWidth) {
            b.mScale *= 1.05f;
            bSize = b.mBitmap.getWidth() * b.mScale;
        }
        // The random extra scale of up to 0.3 is added after bSize is taken, so the fallback
        // position below uses the size before this jitter.
        b.mScale = (float) (b.mScale + Math.random() * 0.3f);
        // Create random coordinates
        float bx = (float) (Math.random() * (width - bSize));
        float by = (float) (Math.random() * (height - bSize));
        // Add bubbles strategically so they will not collide...
        if (!mAvailSpaces.isEmpty()) {
            int randIndex = (int) (Math.random() * mAvailSpaces.size());
            b.mSpace = mAvailSpaces.remove(randIndex);
            float xyOffset = getWidth() * 0.1f;
            // Places the top-left corner, not the centre, within ±5% of the view width around the
            // grid point.
            bx = (int) (b.mSpace.x - (xyOffset / 2) + Math.random() * xyOffset);
            by = (int) (b.mSpace.y - (xyOffset / 2) + Math.random() * xyOffset);
        }
        b.mDrawRect.left = bx;
        b.mDrawRect.top = by;
        b.mDrawRect.right = b.mDrawRect.left + (b.mBitmap.getWidth() * b.mScale);
        b.mDrawRect.bottom = b.mDrawRect.top + (b.mBitmap.getHeight() * b.mScale);
        return b;
    }

    private Bitmap loadIcon(String url) {
        return Globals.getInstance().getGlobalIcon(url);
    }

    private BubbleOption getNextWord() {
        // Choose randomly next word
        BubbleOption retVal = mWords.remove((int) (mWords.size() * Math.random()));
        return retVal;
    }

    private float rand(float min, float max) {
        return (float) (min + (Math.random() * (max - min)));
    }

    private void animateBubbles(float dt) {
        for (Bubble b : mBubbles) {
            // Movement per second is speed × (fan level + 1) / 15. For example, speed 300 moves
            // 20px/s at level 0 and 80px/s at level 3.
            float displacement = (b.mSpeed * (mFanPower + 1));
            b.mDrawRect.left += (Math.cos(b.mDirection) * displacement / 15 * dt);
            b.mDrawRect.top += (Math.sin(b.mDirection) * displacement / 15 * dt);
            b.mDrawRect.right = b.mDrawRect.left + (b.mBitmap.getWidth() * b.mScale);
            b.mDrawRect.bottom = b.mDrawRect.top + (b.mBitmap.getHeight() * b.mScale);
            // Fades in fully within half a second.
            b.mAlpha += 2 * dt;
            if (b.mAlpha > 1)
                b.mAlpha = 1;
            // The direction turns by one radian per second, in the sense set by mDirectionChange,
            // which flips on about 40% of frames.
            if (b.mDirectionChange > 0)
                b.mDirection -= dt;
            else
                b.mDirection += dt;
            // Make it crazy!
            if (100 * Math.random() > 60)
                b.mDirectionChange *= -1;
        }
    }

    private void drawBubbles(Canvas c) {
        for (Bubble b : mBubbles) {
            mPaint.setAlpha((int) (255 * b.mAlpha));
            c.drawBitmap(b.mBitmap, mSrcRect, b.mDrawRect, mPaint);
            // Do we have an icon?
            if (b.mIcon != null) {
                int bx = (int) (b.mDrawRect.left + b.mDrawRect.width() / 2.0f);
                int by = (int) (b.mDrawRect.top + b.mDrawRect.height() / 2.0f);
                c.drawBitmap(b.mIcon, bx - b.mIcon.getWidth() / 2, by - b.mIcon.getHeight() / 2, mPaint);
                continue;
            }
            // Put text in bubble...
            mTextPaint.setTextSize(b.mTextSize);
            // Text fades in with the bubble by copying its alpha.
            mTextPaint.setAlpha(mPaint.getAlpha());
            int bx = (int) (b.mDrawRect.left + b.mDrawRect.width() / 2.0f);
            // The baseline is dropped by half the text size so the text sits roughly at the
            // bubble's centre.
            int by = (int) (b.mDrawRect.top + b.mDrawRect.height() / 2.0f + b.mTextSize / 2.0f);
            c.drawText(b.mText.getName().toUpperCase(), bx, by, mTextPaint);
        }
    }

    private void checkBubblesOutside() {
        // See if some of the bubbles are outside of the screen...
        ListIterator<Bubble> iter = mBubbles.listIterator();
        while (iter.hasNext()) {
            Bubble b = iter.next();
            // Culls bubbles that left through the top, left or right edge, putting their word back
            // into the pool.
            if (b.mDrawRect.bottom < 0 || b.mDrawRect.right < 0 || b.mDrawRect.left > getWidth()) {
                iter.remove();
                mWords.add(b.mText);
            }
        }
    }

    private synchronized void checkBubbleClick(float x, float y) {
        ListIterator<Bubble> iter = mBubbles.listIterator();
        while (iter.hasNext()) {
            Bubble b = iter.next();
            // Only the first bubble under the tap is handled, because of the break below.
            if (b.mDrawRect.contains(x, y)) {
                boolean removedBubble = false;
                if (mListener != null) {
                    if (mListener.onBubbleBurst(b.mText)) {
                        removedBubble = true;
                    }
                } else {
                    removedBubble = true;
                }
                if (removedBubble) {
                    // Freeing the grid point lets a later bubble spawn there; the burst word is
                    // not returned to the pool.
                    if (b.mSpace != null)
                        mAvailSpaces.add(b.mSpace);
                    iter.remove();
                    SoundUtils.playSound(getContext(), R.raw.bubble_pop);
                }
                break;
            }
        }
    }

    private void onFanClicked() {
        // Cycles 0, 1, 2, 3, then back to 0.
        mFanPower = (mFanPower + 1) % 4;
    }
}
