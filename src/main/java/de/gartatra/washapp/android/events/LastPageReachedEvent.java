/*
 * A marker event with no fields; its type alone is the signal.
 */
package de.gartatra.washapp.android.events;

public class LastPageReachedEvent {

    public LastPageReachedEvent(){
    }

}
