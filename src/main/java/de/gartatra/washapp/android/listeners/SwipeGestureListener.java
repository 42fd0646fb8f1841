package de.gartatra.washapp.android.listeners;

import android.view.MotionEvent;
import android.view.View;

import de.gartatra.washapp.android.events.ViewSwipedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Posts a ViewSwipedEvent for the touched view when it is swiped horizontally. Other touches are
 * left to the view, so its click listener still works.
 */
public class SwipeGestureListener implements View.OnTouchListener {

    private static final int MIN_SWIPE_DP = 50;

    private float downX;
    private float downY;

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                float dx = event.getX() - downX;
                float dy = event.getY() - downY;
                // Example: at density 2.0 the finger must move more than 100 px, and further
                // sideways than up or down.
                if (Math.abs(dx) > MIN_SWIPE_DP * v.getResources().getDisplayMetrics().density && Math.abs(dx) > Math.abs(dy)) {
                    EventBus.getDefault().post(new ViewSwipedEvent(v));
                    // Only a swipe consumes the up event; the view then does not receive it, so no
                    // click fires.
                    return true;
                }
                break;
        }
        return false;
    }
}
