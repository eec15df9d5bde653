/*
 * A RelativeLayout that asks for another layout pass whenever its bounds change during layout.
 * relayout lays the view out again at its current left and top using its measured size, doing
 * nothing while the view is not shown.
 */
package com.obteto.mobilesdk.util;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AutoLayoutView extends RelativeLayout {
    /**
     * Created with no arguments, so it posts to the looper of the thread that constructed the
     * view.
     */
    private Handler handler = new Handler();
    
    public AutoLayoutView(Context context) {
        this(context, null);
    }

    public AutoLayoutView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoLayoutView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void relayout() {
        if (isShown()) {
            layout(getLeft(), getTop(), getLeft() + getMeasuredWidth(), getTop() + getMeasuredHeight());
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (changed) {
            // Posting defers the request until the current layout pass has finished; since it runs
            // only when bounds changed, it stops once they settle.
            handler.post(new Runnable() { public void run() {
                requestLayout();
            }});
        }
        super.onLayout(changed, left, top, right, bottom);
    }
}
