package de.gartatra.washapp.android.utils;

/**
 * A card accepted by the payment provider: its pseudo card number (the provider's token for the
 * card) and its truncated card number, as UserAccount stores them.
 */
public class CardScanResult {

    /**
     * Set only by the constructor; there are no setters.
     */
    private String pseudoCardNumber;
    private String truncatedCardNumber;

    /**
     * The arguments are pseudo number first, then truncated number. Both are Strings, so swapping
     * them does not fail to compile.
     */
    public CardScanResult(String pseudoCardNumber, String truncatedCardNumber) {
        this.pseudoCardNumber = pseudoCardNumber;
        this.truncatedCardNumber = truncatedCardNumber;
    }

    public String getPseudoCardNumber() {
        return pseudoCardNumber;
    }

    public String getTruncatedCardNumber() {
        return truncatedCardNumber;
    }
}
