/*
 * Carries one int result; the constructor always overwrites the field's default of
 * LocationPermissionHelper.RESULT_UNHANDLED.
 */
package de.gartatra.washapp.android.events;

import de.gartatra.washapp.android.helpers.LocationPermissionHelper;

public class PermissionResultEvent {
    private int value = LocationPermissionHelper.RESULT_UNHANDLED;

    public PermissionResultEvent(int value){
        this.value = value;
    }

    public int getResult() {
        return value;
    }
}
