package de.gartatra.washapp.android.utils;

/**
 * A card scan result or card check that failed, with a message for the user.
 */
public class CardIOException extends Exception {

    public CardIOException(String userMessage) {
        super(userMessage);
    }

    /**
     * The same text as getMessage(): the message given to the constructor.
     */
    public String getUserMessage() {
        return getMessage();
    }
}
