/*
 * Draws a horizontal seek bar and turns touches into a value between 0 and a maximum. The empty
 * track spans the full width, the progress track ends at current/max of the width, and a knob
 * bitmap is centered on that end. onLayout sets the track rectangle, and calculateBarRect
 * recomputes the progress rectangle and knob position after every layout, value change or touch;
 * onDraw only paints those stored positions. Touches report each new value to the listener, with
 * finish set when the finger lifts.
 */
package com.obteto.mobilesdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.obteto.mobilesdk.R;

public class SeekerView extends View {
    /**
     * finish is true only for the event that ends the touch; current and max are raw values, not
     * fractions.
     */
    public interface OnSeekListener {
        void onProgressChange(boolean finish, long current, long max);
    }

    /**
     * Context
     */
    private Context context;

    private NinePatchDrawable emptyTrack;
    private NinePatchDrawable progressTrack;
    private Bitmap scrubKnob;
    private int knobLeft = 0;
    private int knobTop = 0;
    private Paint knobPaint = new Paint();
    /**
     * About 6dp in pixels; the knob may overhang either edge by this much, and the progress bar is
     * never narrower than it.
     */
    private int knobThresh;
    private boolean dragging;

    private int mBarMinHeight;
    private int mBarMinWidth;

    private Rect mBorderRect = new Rect();
    private Rect mBarRect = new Rect();

    private OnSeekListener mOnProgressChangeListener = null;

    private long mMaxValue = 100;
    private long mCurrentValue = 10;

    public SeekerView(Context context) {
        this(context, null);
    }

    public SeekerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SeekerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;
        setupView(attrs, defStyle);
    }

    private void setupView(AttributeSet attrs, int defStyle) {
        // Load attributes
        Resources res = context.getResources();

        emptyTrack = (NinePatchDrawable) res.getDrawable(R.drawable.controls_empty_progress);
        progressTrack = (NinePatchDrawable) res.getDrawable(R.drawable.controls_progress);
        scrubKnob = BitmapFactory.decodeResource(res, R.drawable.scrubber_knob);

        final TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SeekerView, defStyle, 0);

        float scale = getResources().getDisplayMetrics().density;
        // The +0.5 rounds to the nearest pixel: at density 2.0, 6 * 2 + 0.5 = 12.5 truncates to
        // 12.
        knobThresh = (int) (6 * scale + 0.5f);

        // Defaults are 8dp high and 50dp wide when the layout gives no attributes.
        mBarMinHeight = a.getDimensionPixelSize(R.styleable.SeekerView_barMinHeight, (int) (8 * scale + 0.5f));
        mBarMinWidth = a.getDimensionPixelSize(R.styleable.SeekerView_barMinWidth, (int) (50 * scale + 0.5f));

        // Layout attributes are read as ints; the field defaults of 100 and 10 apply when absent.
        mMaxValue = a.getInt(R.styleable.SeekerView_maxValue, (int) mMaxValue);
        mCurrentValue = a.getInt(R.styleable.SeekerView_currentValue, (int) mCurrentValue);

        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        emptyTrack.setBounds(mBorderRect);
        progressTrack.setBounds(mBarRect);

        emptyTrack.draw(canvas);
        progressTrack.draw(canvas);
        canvas.drawBitmap(scrubKnob, knobLeft, knobTop, knobPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent evt) {
        int action = evt.getActionMasked();
        // The base View still handles the event first; its result is returned only when no seek
        // happens.
        boolean processed = super.onTouchEvent(evt);
        boolean finish = false;

        if (action == MotionEvent.ACTION_DOWN) {
            dragging = true;

        } else if (action == MotionEvent.ACTION_MOVE) {
            dragging = true;

        } else if (action == MotionEvent.ACTION_UP) {
            // Lifting the finger counts as a drag so the final position is applied and reported
            // with finish set.
            dragging = true;
            finish = true;

        } else {
            // A cancelled gesture or any other event is no seek
            dragging = false;
        }

        if (dragging) {
            final float x = evt.getX();
            final int w = getWidth();

            // x is clamped to the view's width: with width 200, x of 50 and max 1000, the fraction
            // is 0.25 and the value 250.
            final float xx = x < 0 ? 0 : x > w ? w : x;
            final float percentage = xx / w;

            // The cast truncates toward zero.
            mCurrentValue = (long) (mMaxValue * percentage);

            // The listener hears every down, move and up, not only the final one.
            if (mOnProgressChangeListener != null) {
                mOnProgressChangeListener.onProgressChange(finish, mCurrentValue, mMaxValue);
            }

            calculateBarRect();
            invalidate();

            // Returning true consumes the gesture, so Android keeps delivering its later move and
            // up events here.
            return true;
        }

        return processed;
    }

    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom) {
        super.onLayout(isChanged, left, top, right, bottom);

        // Rectangles are recomputed only when the bounds changed.
        if (isChanged) {
            int sw = right - left;

            // Centers the bar vertically: a 40px-high view with a 16px bar gives y = 12.
            int y = (bottom - top - mBarMinHeight) / 2;

            mBorderRect.set(0, y, sw, y + mBarMinHeight);
            calculateBarRect();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int dw = 0;
        int dh = 0;

        // The desired size is the bar's minimum width and height
        dw = mBarMinWidth;
        dh = mBarMinHeight;

        // resolveSizeAndState keeps the desired size unless the parent's spec is exact or caps it.
        setMeasuredDimension(View.resolveSizeAndState(dw, widthMeasureSpec, 0),
                View.resolveSizeAndState(dh, heightMeasureSpec, 0));
    }

    public void setOnProgressChangeListener(OnSeekListener listener) {
        mOnProgressChangeListener = listener;
    }

    public void setMaxValue(long val) {
        mMaxValue = val;
        // The bar and knob are recomputed and redrawn immediately.
        calculateBarRect();
        invalidate();
    }

    public long maxValue() {
        return mMaxValue;
    }

    public void setCurrentValue(long val) {
        mCurrentValue = val;
        calculateBarRect();
        invalidate();
    }

    public long currentValue() {
        return mCurrentValue;
    }

    private void calculateBarRect() {
        // Centers the knob bitmap vertically within the view.
        knobTop = (getHeight() - scrubKnob.getHeight()) / 2;
        int y = (getHeight() - mBarMinHeight) / 2;
        // Float division gives the filled fraction of the width.
        float percentage = (float) mCurrentValue / mMaxValue;
        int sw = (int) (getWidth() * percentage);
        // Centers the knob on the progress end: width 200 at 25 of 100 gives sw 50, and a 20px
        // knob gets left 40.
        knobLeft = sw - scrubKnob.getWidth() / 2;
        // Keeps the knob from overhanging either edge by more than knobThresh pixels.
        if (knobLeft < -knobThresh) {
            knobLeft = -knobThresh;
        } else if (knobLeft > (getWidth() - scrubKnob.getWidth() + knobThresh)) {
            knobLeft = getWidth() - scrubKnob.getWidth() + knobThresh;
        }
        // At least knobThresh wide, so a little progress shows even at zero.
        mBarRect.set(0, y, Math.max(knobThresh, sw), y + mBarMinHeight);
    }
}
