/*
 * Wraps one View given at construction; getView returns that same reference.
 */
package de.gartatra.washapp.android.events;

import android.view.View;

/**
 * Kapselt eine View
 */
public class ViewSwipedEvent {
    private View view;

    public ViewSwipedEvent(View view){
        this.view = view;
    }

    public View getView() {
        return view;
    }
}
