/*
 * A marker event with no fields, whose type alone carries the signal.
 */
package de.gartatra.washapp.android.events;

public class AgbAcceptedEvent {
}
