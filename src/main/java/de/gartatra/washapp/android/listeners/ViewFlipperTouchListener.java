package de.gartatra.washapp.android.listeners;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

/**
 * Turns the pages of a ViewFlipper: a swipe to the left shows the next page, a swipe to the right
 * the previous one.
 */
public class ViewFlipperTouchListener implements View.OnTouchListener {

    private static final int MIN_SWIPE_DP = 50;

    private final ViewFlipper mViewFlipper;
    private final float mMinSwipeDistance;

    private float mDownX;
    private float mDownY;

    public ViewFlipperTouchListener(Context context, ViewFlipper viewFlipper) {
        mViewFlipper = viewFlipper;
        // Computed once from the density of the context. Example: 50 dp at density 3.0 needs more
        // than 150 px.
        mMinSwipeDistance = MIN_SWIPE_DP * context.getResources().getDisplayMetrics().density;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - mDownX;
                // Short moves and mostly vertical drags change no page.
                if (Math.abs(dx) > mMinSwipeDistance && Math.abs(dx) > Math.abs(event.getY() - mDownY)) {
                    // Negative dx means the finger moved to the left.
                    if (dx < 0) {
                        mViewFlipper.showNext();
                    } else if (mViewFlipper.getDisplayedChild() > 0) {
                        // No wrap from the first page to the last one, which would skip the
                        // last-page event of IndicatorViewFlipper.showNext.
                        mViewFlipper.showPrevious();
                    }
                }
                break;
        }
        // The pages are not clickable, so the gesture is consumed from its first event on.
        return true;
    }
}
