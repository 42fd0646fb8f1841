/*
 * Validates a payment card form as the user types, and stores a scanned card on the user's
 * account. The constructor combines the number, expiry and CVC text streams twice: once into a
 * single form-valid Boolean, and once into an error bit mask; both are bound to the fragment until
 * DESTROY. The validity check on the expiry also reformats it, pushing corrected text on
 * formattedSubject. Between keystrokes it keeps state in lastLength, pendingSlash and
 * slashInserted. handleScanIntent and a() report outcomes on resultSubject as integer codes: 1 on
 * success, 0 when processing fails or the server answers with an error, and -1 for errors without
 * a server response.
 */
package de.gartatra.washapp.android.viewmodels;

import android.content.Intent;
import android.widget.Toast;

import com.a.a.e.b;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.rest.response.UserAccount;
import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.service.RetrofitException;
import de.gartatra.washapp.android.utils.BaseViewModel;
import de.gartatra.washapp.android.utils.CardIOException;
import de.gartatra.washapp.android.utils.CardIOHelper;
import de.gartatra.washapp.android.utils.CardScanResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;

public class PaymentCardViewModel extends BaseViewModel implements b {
    private RxFragment fragment;
    private RxAppCompatActivity activity;
    /**
     * True once the missing-slash bit (1 << 8) has been reported for the current expiry entry.
     */
    private Boolean slashInserted;
    private String paymentType;
    private BehaviorSubject<Integer> resultSubject;
    private BehaviorSubject<Boolean> validSubject;
    private BehaviorSubject<Integer> fieldErrorSubject;

    private BehaviorSubject<String> formattedSubject;
    private WashAppApplication application;
    private UserSettings userSettings;

    /**
     * Length of the cleaned expiry from the previous format pass; a drop from 3 to 2 is treated as
     * a deletion.
     */
    private int lastLength;
    /**
     * Set by removeFirstSlash when it dropped surplus slashes, and cleared once the cleaned text
     * has been pushed.
     */
    private boolean pendingSlash;

    public PaymentCardViewModel(RxFragment fragment, ArrayList<Observable<CharSequence>> fields) {
        slashInserted = false;
        resultSubject = BehaviorSubject.create();
        validSubject = BehaviorSubject.create();
        fieldErrorSubject = BehaviorSubject.create();

        this.fragment = fragment;
        // Both casts require the fragment to be attached to an RxAppCompatActivity whose
        // application is a WashAppApplication; otherwise the constructor throws.
        this.activity = (RxAppCompatActivity) this.fragment.getActivity();
        this.application = (WashAppApplication) this.activity.getApplication();
        userSettings = this.application.getUserSettings();
        formattedSubject = BehaviorSubject.create();

        // Fields are read by position: 0 number, 1 expiry, 2 CVC. The form counts as valid only
        // when all three pass.
        Observable.combineLatest(
            fields.get(0).observeOn(AndroidSchedulers.mainThread()).compose(fragment.bindUntilEvent(FragmentEvent.DESTROY)).map(cardNumber -> {
                return isValidNumberLength(cardNumber.toString());
            }),
            fields.get(1).observeOn(AndroidSchedulers.mainThread()).compose(fragment.bindUntilEvent(FragmentEvent.DESTROY)).map(expiry -> {
                // Passing true makes this stream also reformat the expiry, so formattedSubject is
                // driven only from here.
                return isValidExpiry(expiry.toString(), true);
            }),
            fields.get(2).observeOn(AndroidSchedulers.mainThread()).compose(fragment.bindUntilEvent(FragmentEvent.DESTROY)).map(cvc -> {
                return isValidCvc(cvc.toString());
            }),

            (numberValid, expiryValid, cvcValid) -> {return numberValid && expiryValid && cvcValid;}
        ).observeOn(AndroidSchedulers.mainThread())
            .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .subscribe(isValid -> {
                validSubject.onNext(isValid);
            });

        // Error mask bits: 0 number, 1 expiry, 2 CVC, 8 missing slash. A 10-digit number with an
        // empty expiry and CVC gives 1. Empty fields set no bit, so a blank form shows no errors
        // while the stream above still reports it as invalid.
        Observable.combineLatest(fields.get(0), fields.get(1), fields.get(2), (cardNumber, expiry, cvc) -> {
            return validateFields(cardNumber, expiry, cvc);
        }).observeOn(AndroidSchedulers.mainThread()).compose(fragment.bindUntilEvent(FragmentEvent.DESTROY)).subscribe(errors -> {
            fieldErrorSubject.onNext(errors);
        });
    }

    public void handleScanIntent(Intent data) {
        // The string that processScanResult returns is kept as paymentType and sent with the
        // account in a(). A CardIOException shows its user message as a toast and sends 0.
        if(CardIOHelper.isCardIoResult(data)) {
            try {
                paymentType = CardIOHelper.processScanResult(activity, this, data);
            } catch (CardIOException e) {
                Toast.makeText(activity, e.getUserMessage(), Toast.LENGTH_LONG).show();
                resultSubject.onNext(0);
            }
        } else {
            resultSubject.onNext(0);
        }
    }

    public BehaviorSubject<Integer> getResultSubject() {
        return resultSubject;
    }

    public Observable<Boolean> getFormValidSubject() {
        return validSubject;
    }

    public Observable<Integer> getFieldErrorSubject() {
        return fieldErrorSubject;
    }

    private Boolean isValidNumberLength(String cardNumber) {
        // Checks only the length, 13 to 16 characters inclusive; any character counts.
        return (cardNumber.length() >= 13 && cardNumber.length() <= 16);
    }

    /**
     * Accepts exactly "MM/YY", with a month of 01 to 12 and a year of 16 to 99: "07/25" passes,
     * while "7/25" and "13/25" fail. A parse failure, such as letters in the month, leaves the
     * result false.
     */
    private Boolean isValidExpiry(String expiry, boolean format) {
        Boolean result = false;

        if(format) {
            formatExpiryInput(expiry);
        }

        try {
            result = (
                expiry.length() == 5 &&
                    expiry.substring(2, 3).equals("/") &&
                    Integer.valueOf(expiry.substring(0, 2)) >= 1 &&
                    Integer.valueOf(expiry.substring(0, 2)) <= 12 &&
                    Integer.valueOf(expiry.substring(3, 5)) >= 16 &&
                    Integer.valueOf(expiry.substring(3, 5)) <= 99
            );
        } catch(Exception e) {}

        return result;
    }

    private Boolean isValidCvc(String cvc) {
        // Checks only that the CVC has three characters.
        return cvc.length() == 3;
    }

    private Integer getSuccessCode(UserAccount account) {
        // Success code 1, whatever the account holds.
        return 1;
    }

    private Integer validateFields(CharSequence cardNumber, CharSequence expiry, CharSequence cvc) {
        int errors = 0;

        // Each check skips empty input, so an error bit appears only once the user has typed
        // something.
        if(!isValidNumberLength(cardNumber.toString()) && cardNumber.toString().length() != 0) {
            errors |= 1 << 0;
        }

        if(!isValidExpiry(expiry.toString(), false) && expiry.toString().length() != 0) {
            errors |= 1 << 1;
        }

        if(!isValidCvc(cvc.toString()) && cvc.toString().length() != 0) {
            errors |= 1 << 2;
        }

        if(!expiry.toString().contains("/") && expiry.toString().length() == 2 && !slashInserted) {
            // Two digits entered without a slash: report it once
            errors |= 1 << 8;
            // Suppresses bit 8 until the expiry shrinks below two characters (reset below). "12"
            // raises it once; deleting back to "1" and typing again can raise it again.
            slashInserted = true;
        }

        if(!expiry.toString().contains("/") && expiry.toString().length() < 2) {
            // Reset slash inserted
            slashInserted = false;
        }

        return errors;
    }

    /**
     * Converts the argument with CardIOHelper.toScanResult: a CardIOException sends 0, and a null
     * result sends nothing. Otherwise it sends the pseudo and truncated card numbers, together
     * with paymentType from handleScanIntent, to updateUserAccount on the io scheduler. On success
     * the three fields the server returned are copied into the stored account, which is then
     * saved, and 1 is sent.
     */
    @Override
    public void a(com.a.a.a.a info) {
        CardScanResult scanResult;

        try {
            scanResult = CardIOHelper.toScanResult(activity, info);
        } catch (CardIOException e) {
            resultSubject.onNext(0);
            return;
        }

        if(scanResult != null) {
            UserAccount account = new UserAccount();
            account.setPseudoCardNumber(scanResult.getPseudoCardNumber());
            account.setTruncatedCardNumber(scanResult.getTruncatedCardNumber());
            account.setPaymentType(paymentType);

            addDisposable(new ApiFactory()
                .createApi(fragment.getContext(), true)
                .updateUserAccount(account)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(_account -> {
                    // Only the three card fields are overwritten; the rest of the locally stored
                    // account is kept.
                    UserAccount userAccount = userSettings.getUserAccount();
                    userAccount.setTruncatedCardNumber(_account.getTruncatedCardNumber());
                    userAccount.setPseudoCardNumber(_account.getPseudoCardNumber());
                    userAccount.setPaymentType(_account.getPaymentType());
                    application.getUserSettings().saveUserAccount(userAccount);
                    resultSubject.onNext(getSuccessCode(userAccount));
                }, throwable -> {
                    // An error that carries a server response sends 0, and any other, such as a
                    // network failure, sends -1.
                    if(throwable instanceof RetrofitException && (((RetrofitException)throwable).getResponse()) != null) {
                        resultSubject.onNext(0);
                    } else {
                        resultSubject.onNext(-1);
                    }
                })
            );
        }
    }

    public BehaviorSubject<String> getFormattedSubject() {
        return formattedSubject;
    }

    /**
     * Pushes corrected text on formattedSubject; isValidExpiry still judges the text as it was
     * passed in, not the pushed version.
     */
    private void formatExpiryInput(String expiryInput) {
        // Removes the first hyphen and pushes the result at once; the rest of the pass works on
        // the stripped text, so one call can push twice.
        if(expiryInput.contains("-")) {
            expiryInput = expiryInput.substring(0, expiryInput.indexOf("-")) + expiryInput.substring(expiryInput.indexOf("-") + 1);
            formattedSubject.onNext(expiryInput);
        }

        Boolean isDeletion = false;
        // Backspacing "12/" to "12" counts as a deletion, so no branch below matches and the slash
        // is not added back.
        if(lastLength == 3 && expiryInput.length() == 2) {
            isDeletion = true;
        }

        String formattedInput = removeFirstSlash(expiryInput);
        // Stores the cleaned length, not the raw input length.
        lastLength = formattedInput.length();

        // Examples: "12" gives "12/", "123" gives "12/3", "1/2" gives "12/", "1234" gives "12/34",
        // and "123/4" gives "1234". "12/" with no pending slash matches nothing and pushes
        // nothing.
        if(!isDeletion && formattedInput.length() == 2 && !formattedInput.contains("/")) {
            formattedSubject.onNext(formattedInput+"/");
        } else if(pendingSlash && formattedInput.length() == 2 && formattedInput.contains("/")) {
            // After surplus slashes were removed, e.g. "1//" cleaned to "1/", the cleaned text is
            // pushed as is.
            formattedSubject.onNext(formattedInput);
            pendingSlash = false;
        } else if(formattedInput.length() == 3 && !formattedInput.contains("/")) {
            formattedSubject.onNext(formattedInput.substring(0, 2) + "/" + formattedInput.substring(2, 3));
        } else if(formattedInput.length() == 3 && formattedInput.indexOf("/") == 1) {
            formattedSubject.onNext(formattedInput.substring(0, 1) + formattedInput.substring(2, 3) + "/");
        } else if(pendingSlash && formattedInput.length() == 3 && formattedInput.indexOf("/") == 2) {
            formattedSubject.onNext(formattedInput);
            pendingSlash = false;
        } else if(formattedInput.length() == 4 && !formattedInput.contains("/")) {
            formattedSubject.onNext(formattedInput.substring(0, 2) + "/" + formattedInput.substring(2, 4));
        } else if(formattedInput.contains("/") && formattedInput.length() >= 4 && formattedInput.indexOf("/") != 2) {
            // Both pieces are kept, the second empty after a trailing slash (limit -1). This
            // relies on removeFirstSlash having left at most one slash.
            String[] fragments = formattedInput.split("/", -1);
            formattedSubject.onNext(fragments[0] + fragments[1]);
        }
    }

    /**
     * When there are two or more slashes, the first ones are removed until one is left, and
     * pendingSlash is set so the next format pass pushes the text as is: "1//2/" comes back as
     * "12/".
     */
    private String removeFirstSlash(String input) {
        ArrayList<Integer> slashIndices = new ArrayList<>();
        int index = input.indexOf("/");

        // Collects every slash position; the loop ends when indexOf returns -1.
        while (index >= 0) {
            slashIndices.add(index);
            index = input.indexOf("/", index+1);
        }

        if(slashIndices.size() > 1) {
            // Drops only the first slash and then recurses, so each call removes one slash; the
            // recursion stops when one slash or none is left.
            input = input.substring(0, slashIndices.get(0)) + input.substring(slashIndices.get(0) + 1);
            pendingSlash = true;
            input = removeFirstSlash(input);
        }

        return input;
    }
}
