package de.gartatra.washapp.android.utils;

import android.content.Context;
import android.content.Intent;

import com.a.a.CardCheck;
import com.a.a.e.b;

import de.gartatra.washapp.android.R;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;

/**
 * Joins card.io and the payment provider: opens the card scanner, reads a card from its result
 * intent (a scanned card, or a typed one put in the same shape), starts the provider's card check
 * and turns the provider's answer into a CardScanResult or a CardIOException.
 */
public class CardIOHelper {

    /**
     * The intent that opens card.io's scanner; it asks for the expiry and CVC as well.
     */
    public static Intent createScanIntent(Context context) {
        // Both extras make the scanner ask for the expiry and CVC before it returns.
        Intent intent = new Intent(context, CardIOActivity.class);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_EXPIRY, true);
        intent.putExtra(CardIOActivity.EXTRA_REQUIRE_CVV, true);
        return intent;
    }

    /**
     * True when the intent holds card.io's scan result.
     */
    public static boolean isCardIoResult(Intent data) {
        // A missing extra reads as null, and instanceof is false for null, so both cases give
        // false.
        return data != null && data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT) instanceof CreditCard;
    }

    /**
     * Starts the provider's check of the card in the intent; the answer reaches the callback later,
     * on the main thread.
     *
     * @return the payment type: the card type, e.g. "VISA"
     */
    public static String processScanResult(Context context, b callback, Intent data) throws CardIOException {
        // The intent must not be null here; isCardIoResult is the check for that.
        CreditCard card = data.getParcelableExtra(CardIOActivity.EXTRA_SCAN_RESULT);
        // No check is started for a missing or empty card number.
        if (card == null || card.cardNumber == null || card.cardNumber.isEmpty()) {
            throw new CardIOException(context.getString(R.string.card_scan_no_card));
        }
        // The answer arrives later through the callback, so this method cannot know whether the
        // card is accepted.
        CardCheck.check(card.cardNumber, card.expiryMonth, card.expiryYear, callback);
        // The type comes from card.io alone. It is returned even when the answer to the check
        // later refuses the card.
        return card.getCardType().name();
    }

    /**
     * The card the provider accepted, or a CardIOException with the provider's reason.
     */
    public static CardScanResult toScanResult(Context context, com.a.a.a.a response) throws CardIOException {
        // An error answer never gives a CardScanResult. Its error message is put into the
        // card_check_refused text.
        if (response.isError()) {
            throw new CardIOException(context.getString(R.string.card_check_refused, response.getErrorMessage()));
        }
        return new CardScanResult(response.getPseudoCardNumber(), response.getTruncatedCardNumber());
    }
}
