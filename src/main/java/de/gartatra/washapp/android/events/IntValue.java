package de.gartatra.washapp.android.events;

/**
 * Event-Typ, der einen Integer-Wert transportiert
 */
public class IntValue {

    /**
     * Starts at 0, but the only constructor always overwrites it.
     */
    int value = 0;

    public IntValue(int value){
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
