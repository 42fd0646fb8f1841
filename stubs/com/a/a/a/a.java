// Stand-in for the card payment provider's SDK (its answer to a card check, under the short name
// the app receives). See com.a.a.CardCheck.
package com.a.a.a;

/**
 * The provider's answer to a card check: the pseudo card number (a token standing for the card)
 * and the truncated card number, or an error message.
 */
public class a {

    private final String pseudoCardNumber;
    private final String truncatedCardNumber;
    private final String errorMessage;

    public a(String pseudoCardNumber, String truncatedCardNumber, String errorMessage) {
        this.pseudoCardNumber = pseudoCardNumber;
        this.truncatedCardNumber = truncatedCardNumber;
        this.errorMessage = errorMessage;
    }

    public boolean isError() {
        return errorMessage != null;
    }

    public String getPseudoCardNumber() {
        return pseudoCardNumber;
    }

    public String getTruncatedCardNumber() {
        return truncatedCardNumber;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
