/*
 * Validates a three-field account form and a customer-type control as the user types, and copies
 * the entered values into the given UserAccount. Each text stream is mapped on the main thread to
 * a state: 0 for empty, 1 for one character and 2 for two or more. combineLatest joins the three
 * states, and combineResults appends an overall flag before the list is published through
 * validationResult. customerType is shared state: toggleCustomerType changes it, and both
 * combineResults and updateUserAccount read it to decide whether the first field counts. Every
 * subscription ends when the fragment is destroyed.
 */
package de.gartatra.washapp.android.viewmodels;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.rest.response.UserAccount;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;

public class AccountFormViewModel {
    /**
     * The instance passed in is kept by reference, so callers holding the same UserAccount see
     * what updateUserAccount writes.
     */
    private UserAccount userAccount;
    /**
     * Null until the first customer-type event, then 0 or 1. Only 1 makes the first field required
     * and keeps the company name.
     */
    private Integer customerType;
    /**
     * BehaviorSubjects, so a view that subscribes late still receives the latest validation list
     * and customer type.
     */
    private BehaviorSubject<ArrayList<Integer>> validationResult;
    private BehaviorSubject<Integer> customerTypeResult;

    public AccountFormViewModel(RxFragment fragment, ArrayList<Observable<CharSequence>> textObservables,
                                Observable<Integer> customerTypeObservable, UserAccount user) {
        userAccount = user;
        validationResult = BehaviorSubject.create();
        customerTypeResult = BehaviorSubject.create();

        // textObservables must hold at least three streams, read at index 0, 1 and 2.
        Observable<Integer> firstResult = textObservables.get(0)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> {
                    return validateFirstInput(input.toString());
                });

        Observable<Integer> secondResult = textObservables.get(1)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> {
                    return validateSecondInput(input.toString());
                });

        Observable<Integer> thirdResult = textObservables.get(2)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> {
                    return validateThirdInput(input.toString());
                });

        // The emitted value is not passed on; each event flips customerType, and the new value is
        // pushed to customerTypeResult.
        customerTypeObservable
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(customerTypeInput -> {
                    return toggleCustomerType(customerTypeInput);
                })
                .subscribe(customerType -> customerTypeResult.onNext(customerType));

        // combineLatest emits only after all three fields have produced a state, then once per
        // later change, always with the latest three.
        Observable combinedObservables = Observable.combineLatest(firstResult, secondResult, thirdResult,
                (result0, result1, result2) -> {
                    ArrayList<Integer> result = new ArrayList<Integer>() {{
                        add(result0);
                        add(result1);
                        add(result2);
                    }};
                    return combineResults(result);
                }
        );

        combinedObservables.observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(results -> {
                            this.validationResult.onNext((ArrayList<Integer>) results);
                        }
                );
    }

    /**
     * Over successive calls, null becomes 0, then 1, 0, 1 and so on, whatever customerTypeInput
     * holds.
     */
    private Integer toggleCustomerType(Integer customerTypeInput) {
        if (customerType == null) {
            customerType = 0;
        } else if (customerType == 1) {
            customerType = 0;
        } else {
            customerType = 1;
        }
        return customerType;
    }

    /**
     * Appends a fourth element: 2 when the required fields are all at state 2, 1 otherwise. With
     * customerType 1 all three fields count, so [1,2,2] becomes [1,2,2,1]; with 0 the first field
     * is ignored and the same states give [1,2,2,2].
     */
    private ArrayList<Integer> combineResults(ArrayList<Integer> results) {
        Boolean isValid = true;
        if (customerType == 1) {
            isValid = results.get(0) == 2 && results.get(1) == 2 && results.get(2) == 2;
        } else {
            isValid = results.get(1) == 2 && results.get(2) == 2;
        }
        results.add(isValid ? 2 : 1);
        return results;
    }

    /**
     * This length rule is shared by all three validators: "" gives 0, "A" gives 1, "Ab" gives 2.
     */
    private Integer validateFirstInput(String value) {
        int state = 0;
        if (value.length() > 0) {
            if (value.length() == 1) {
                state = 1;
            } else {
                state = 2;
            }
        }
        return state;
    }

    private Integer validateSecondInput(String value) {
        int state = 0;
        if (value.length() > 0) {
            if (value.length() == 1) {
                state = 1;
            } else {
                state = 2;
            }
        }
        return state;
    }

    private Integer validateThirdInput(String value) {
        int state = 0;
        if (value.length() > 0) {
            if (value.length() == 1) {
                state = 1;
            } else {
                state = 2;
            }
        }
        return state;
    }

    public Observable<ArrayList<Integer>> getValidationResult() {
        return validationResult;
    }

    public Observable<Integer> getCustomerTypeResult() {
        return customerTypeResult;
    }

    /**
     * firmenName is kept only when customerType is 1 and is nulled otherwise. Empty plz, ort and
     * strasse become null, while vorname and nachname are stored as given, even when empty.
     */
    public void updateUserAccount(String firmenName, String vorname, String nachname, String strasse, String plz, String ort) {
        userAccount.setFirmenname((customerType == 1) ? firmenName : null);
        userAccount.setPlz((plz.isEmpty()) ? null : plz);
        userAccount.setOrt((ort.isEmpty()) ? null : ort);
        userAccount.setStrasse((strasse.isEmpty()) ? null : strasse);
        userAccount.setVorname(vorname);
        userAccount.setNachname(nachname);
        userAccount.setKundenTyp(customerType);
    }

    public UserAccount getUserAccount() {
        return userAccount;
    }
}
