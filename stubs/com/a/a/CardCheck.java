// Stand-in for the card payment provider's SDK (a billing-like service; plain stand-in). The real
// SDK is not served by any registry here. It answers a card check as the service would: a card
// whose number passes the Luhn check and whose expiry is not past gets a token that is not the card
// number and the masked number; any other card gets an error with a message. The answer comes
// later on the main thread, never inside the call. Its only caller is the app's CardIOHelper.
package com.a.a;

import android.os.Handler;
import android.os.Looper;

import com.a.a.e.b;

import java.security.SecureRandom;
import java.util.Calendar;

public final class CardCheck {

    private static final SecureRandom RANDOM = new SecureRandom();

    private CardCheck() {
    }

    /**
     * Starts the check of a card; the answer reaches the callback on the main thread.
     *
     * @param expiryYear four-digit year
     */
    public static void check(String cardNumber, int expiryMonth, int expiryYear, b callback) {
        final com.a.a.a.a response;
        if (!passesLuhn(cardNumber)) {
            response = new com.a.a.a.a(null, null, "The card number is not valid.");
        } else if (isExpired(expiryMonth, expiryYear)) {
            response = new com.a.a.a.a(null, null, "The card has expired.");
        } else {
            response = new com.a.a.a.a(newToken(), mask(cardNumber), null);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.a(response));
    }

    private static boolean passesLuhn(String number) {
        if (number == null || !number.matches("[0-9]{12,19}")) {
            return false;
        }
        int sum = 0;
        boolean doubled = false;
        for (int i = number.length() - 1; i >= 0; i--) {
            int digit = number.charAt(i) - '0';
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubled = !doubled;
        }
        return sum % 10 == 0;
    }

    private static boolean isExpired(int month, int year) {
        if (month < 1 || month > 12) {
            return true;
        }
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        return year < thisYear || (year == thisYear && month < now.get(Calendar.MONTH) + 1);
    }

    /**
     * A random 20-digit token: longer than any card number, so it never equals one.
     */
    private static String newToken() {
        StringBuilder token = new StringBuilder();
        while (token.length() < 20) {
            token.append(RANDOM.nextInt(10));
        }
        return token.toString();
    }

    /**
     * All but the last four digits become X, e.g. "XXXXXXXXXXXX1111".
     */
    private static String mask(String number) {
        StringBuilder masked = new StringBuilder();
        for (int i = 0; i < number.length() - 4; i++) {
            masked.append('X');
        }
        return masked.append(number.substring(number.length() - 4)).toString();
    }
}
