/*
 * Validates card number, expiry and CVC fields as the user types, reformats the expiry text, and
 * stores card scan data in the UserAccount. The three text streams map to states 0 (empty), 1
 * (incomplete or invalid) and 2 (valid); they are joined with combineLatest and given a fourth
 * overall flag before reaching validationResult. While the expiry is validated, formatExpiryInput
 * pushes corrected text to expiryText, using previousLength and pendingSlash as state carried
 * between keystrokes. handleScanResult processes a scan Intent through CardIOHelper with this
 * object as callback, and a() reports success or failure on cardScanSuccess.
 */
package de.gartatra.washapp.android.viewmodels;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.a.a.e.b;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.rest.response.UserAccount;
import de.gartatra.washapp.android.utils.CardIOException;
import de.gartatra.washapp.android.utils.CardIOHelper;
import de.gartatra.washapp.android.utils.CardScanResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;

public class PaymentViewModel implements b {

    private BehaviorSubject<Boolean> cardScanSuccess;
    private Context context;
    private UserAccount userAccount;
    private RxFragment fragment;
    private BehaviorSubject<ArrayList<Integer>> validationResult;
    private BehaviorSubject<String> expiryText;
    /**
     * Length of the last expiry text after slash stripping. A drop from 3 to 2 is read as a
     * backspace over the auto-inserted slash.
     */
    private int previousLength;
    /**
     * Set by stripSlash when extra slashes were removed, and cleared once formatExpiryInput emits
     * the stripped text.
     */
    private boolean pendingSlash;

    public PaymentViewModel(RxFragment fragment, ArrayList<Observable<CharSequence>> eTextsObservables, UserAccount user) {
        this.fragment = fragment;
        this.context = fragment.getContext();
        this.userAccount = user;

        validationResult = BehaviorSubject.create();
        this.cardScanSuccess = BehaviorSubject.create();
        expiryText = BehaviorSubject.create();

        // eTextsObservables must hold the card number, expiry and CVC streams at index 0, 1 and 2,
        // in that order.
        Observable combinedObservables = Observable.combineLatest(eTextsObservables.get(0)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                        .map(input -> validateCardNumber(input.toString())),
                eTextsObservables.get(1)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                        .map(input -> validateExpiry(input.toString())),
                eTextsObservables.get(2)
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                        .map(input -> validateCvc(input.toString())),
                (resultCardNumber, resultExpiry, resultCvc) -> {
                    ArrayList<Integer> result = new ArrayList<Integer>() {{
                        add(resultCardNumber);
                        add(resultExpiry);
                        add(resultCvc);
                    }};
                    return combineResults(result);
                }
        );

        combinedObservables.observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(results -> validationResult.onNext((ArrayList<Integer>) results));
    }

    public Observable<ArrayList<Integer>> getValidationResult() {
        return validationResult;
    }

    /**
     * Exactly three characters gives 2; "12" or "1234" gives 1.
     */
    private Integer validateCvc(String value) {
        int state = 0;
        if (value.length() > 0) {
            if (value.length() == 3) {
                state = 2;
            } else {
                state = 1;
            }
        }
        return state;
    }

    private ArrayList<Integer> combineResults(ArrayList<Integer> results) {
        // All three fields must be valid; e.g. [2,1,2] becomes [2,1,2,1].
        boolean isValid = results.get(0) == 2 && results.get(1) == 2 && results.get(2) == 2;
        results.add(isValid ? 2 : 1);
        return results;
    }

    private Integer validateExpiry(String value) {
        int state = 0;
        if (value.length() > 0) {
            state = 1;
            Boolean isValid = false;
            // Formatting only emits corrected text to expiryText. The checks below still run on
            // the unmodified value, so "12/3" stays at state 1 until the field reaches five
            // characters.
            formatExpiryInput(value);
            try {
                // Requires the MM/YY shape: "03/24" passes with month 3 and year 24, "13/24" fails
                // the month range and "03/1" fails on length. Non-digits make Integer.valueOf
                // throw, which the catch below treats as invalid.
                isValid = value.length() == 5 && value.substring(2, 3).equals("/");
                //check month
                isValid = isValid && Integer.valueOf(value.substring(0, 2)) >= 1 && Integer.valueOf(value.substring(0, 2)) <= 12;
                //check year
                isValid = isValid && Integer.valueOf(value.substring(3, 5)) >= 16 && Integer.valueOf(value.substring(3, 5)) <= 99;
            } catch (Exception e) {
                isValid = false;
            }
            if (!isValid) {
                state = 1;
            } else {
                state = 2;
            }
        }
        return state;
    }

    private void formatExpiryInput(String newExpiry) {
        // Only the first dash is removed before the corrected text is emitted; the rest of the
        // method works on the dash-free text.
        if (newExpiry.contains("-")) {
            newExpiry = newExpiry.substring(0, newExpiry.indexOf("-")) + newExpiry.substring(newExpiry.indexOf("-") + 1);
            expiryText.onNext(newExpiry);
        }
        // Example: after "12/" (length 3) the user deletes to "12". backSpace is true, so no slash
        // is appended again and the user can keep deleting.
        boolean backSpace = this.previousLength == 3 && newExpiry.length() == 2;
        //check for a surplus '/' char and strip it out
        String stripped = stripSlash(newExpiry);
        previousLength = stripped.length();
        //check input length and if it needs a slash
        if (!backSpace && stripped.length() == 2 && !stripped.contains("/")) {
            expiryText.onNext(stripped + "/");
        } else if (pendingSlash && stripped.length() == 2 && stripped.contains("/")) {
            expiryText.onNext(stripped);
            pendingSlash = false;
        } else if (stripped.length() == 3 && !stripped.contains("/")) {
            expiryText.onNext(stripped.substring(0, 2) + "/" + stripped.substring(2, 3));
        } else if (stripped.length() == 3 && stripped.indexOf("/") == 1) {
            expiryText.onNext(stripped.substring(0, 1) + stripped.substring(2, 3) + "/");
        } else if (pendingSlash && stripped.length() == 3 && stripped.indexOf("/") == 2) {
            expiryText.onNext(stripped);
            pendingSlash = false;
        } else if (stripped.length() == 4 && !stripped.contains("/")) {
            expiryText.onNext(stripped.substring(0, 2) + "/" + stripped.substring(2, 4));
        } else if (stripped.contains("/") && stripped.length() >= 4 && stripped.indexOf("/") != 2) {
            // The limit -1 keeps the empty part after a trailing slash, e.g. "1249/".
            String[] parts = stripped.split("/", -1);
            expiryText.onNext(parts[0] + parts[1]);
        }
    }

    /**
     * When there is more than one slash, the first ones are removed until one is left, and
     * pendingSlash is set.
     */
    private String stripSlash(String s) {
        ArrayList<Integer> slashIndices = new ArrayList<Integer>();
        // Collects the index of every slash; "1//2" gives [1, 2].
        for (int pos = s.indexOf("/"); pos >= 0; pos = s.indexOf("/", pos + 1)) {
            slashIndices.add(pos);
        }
        if (slashIndices.size() > 1) {
            // Example: "12//" becomes "12/" after one pass, and the recursive call returns it
            // unchanged.
            s = s.substring(0, slashIndices.get(0)) + s.substring(slashIndices.get(0) + 1);
            this.pendingSlash = true;
            s = stripSlash(s);
        }
        return s;
    }

    private Integer validateCardNumber(String value) {
        int state = 0;
        if (value.length() > 0) {
            // Lengths 13 to 16 give 2; any other non-empty length gives 1.
            if (value.length() > 12 && value.length() < 17) {
                state = 2;
            } else {
                state = 1;
            }
        }
        return state;
    }

    public BehaviorSubject<Boolean> getCardScanSuccess() {
        return cardScanSuccess;
    }

    @Override
    public void a(com.a.a.a.a cardIOResponse) {
        CardScanResult result = null;
        try {
            result = CardIOHelper.toScanResult(context, cardIOResponse);
        } catch (CardIOException e) {
            this.cardScanSuccess.onNext(false);
            return;
        }

        if (result != null) {
            userAccount.setPseudoCardNumber(result.getPseudoCardNumber());
            userAccount.setTruncatedCardNumber(result.getTruncatedCardNumber());
            this.cardScanSuccess.onNext(true);
        }
    }

    public void handleScanResult(Intent intent) {
        String paymentType = null;
        // A non-matching intent reports false at once. For a matching one, processScanResult
        // receives this object as the b callback. On CardIOException the user sees the exception's
        // message in a long toast and false is reported; otherwise the returned payment type is
        // stored.
        if (CardIOHelper.isCardIoResult(intent)) {
            try {
                paymentType = CardIOHelper.processScanResult(fragment.getActivity(), this, intent);
            } catch (CardIOException e) {
                Toast.makeText(fragment.getActivity(), e.getUserMessage(), Toast.LENGTH_LONG).show();
                this.cardScanSuccess.onNext(false);
                return;
            }
            userAccount.setPaymentType(paymentType);
        } else {
            this.cardScanSuccess.onNext(false);
        }
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }

    public BehaviorSubject<String> getExpiryText() {
        return expiryText;
    }
}
