/*
 * Validates a PIN change form of three text fields (current, new, repeated PIN) and sends the
 * change request. The constructor builds length checks per field, an equality check of new and
 * repeated PIN, an ANDed formValid flag and a pinStatus bitmask from the raw texts. changePin runs
 * the request and publishes 1, 0 or -1 on pinResult. Every stream stops at the fragment's DESTROY
 * event.
 */
package de.gartatra.washapp.android.viewmodels;

import android.content.Context;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.rest.response.ChangePin;
import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.service.RetrofitException;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;

public class ChangePinViewModel extends BaseViewModel {
    private RxFragment fragment;
    private Context context;
    private Observable<Boolean> firstValid;
    private Observable<Boolean> secondValid;
    private Observable<Boolean> thirdValid;
    private Observable<Boolean> matchValid;
    /**
     * Emits 1 on success, 0 for an error response from the server and -1 for failures without a
     * response.
     */
    private BehaviorSubject<Integer> pinResult = BehaviorSubject.create();
    private BehaviorSubject<Boolean> formValid = BehaviorSubject.create();
    private BehaviorSubject<Integer> pinStatus = BehaviorSubject.create();

    /**
     * Expects the list in the order current, new, repeated PIN; fewer than three entries throws
     * IndexOutOfBoundsException.
     */
    public ChangePinViewModel(RxFragment fragment, ArrayList<Observable<CharSequence>> observables){
        this.fragment = fragment;
        context = this.fragment.getActivity();

        // Only the length is tested: "12345" and "abcde" both pass, while "1234" and "123456"
        // fail.
        firstValid = observables.get(0)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> isFiveDigits(input.toString()));
        secondValid = observables.get(1)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> isFiveDigits(input.toString()));
        thirdValid = observables.get(2)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> isFiveDigits(input.toString()));
        // Emits once both new and repeated fields have produced a value, true only for identical
        // text.
        matchValid = Observable.combineLatest(observables.get(1), observables.get(2), (c1, c2) -> c1.toString().equals(c2.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY));

        // The form is valid only if all three fields have exactly five characters and the new and
        // repeated PINs match.
        Observable.combineLatest(firstValid, secondValid, thirdValid, matchValid, (b1, b2, b3, b4) -> b1 && b2 && b3 && b4)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(formStatus -> formValid.onNext(formStatus));

        // Raw texts are used so that empty fields stay unflagged in the bitmask.
        Observable.combineLatest(observables.get(0), observables.get(1), observables.get(2), (c1, c2, c3) -> computeStatus(c1, c2, c3))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(status -> pinStatus.onNext(status));
    }

    // Bit i marks a non-empty field that is too short, bit 7 marks differing new and repeated PINs
    private Integer computeStatus(CharSequence c1, CharSequence c2, CharSequence c3) {
        ArrayList<CharSequence> input = new ArrayList<CharSequence>() {{
            add(c1);
            add(c2);
            add(c3);
        }};
        int status = 0;
        for(int i = 0; i < input.size(); i++) {
            // Only lengths 1 to 4 are flagged, so a six-character field sets no bit here even
            // though isFiveDigits rejects it. Example: "123", "12345", "1234" sets bits 0 and 2,
            // giving 5.
            status |= (input.get(i).length() > 0 && input.get(i).length() < 5) ? 1 << i : 0;
        }
        // Continuing the example, "12345" differs from "1234", so bit 7 is added: 5 | 128 = 133.
        status |= input.get(1).toString().equals(input.get(2).toString()) ? 0 : 1 << 7;
        return status;
    }

    private Boolean isFiveDigits(String pin){
        return pin.length() == 5;
    }

    public BehaviorSubject<Integer> getPinResult(){
        return pinResult;
    }

    /**
     * The request runs on the IO scheduler and delivers on the main thread; its disposable is
     * registered with the base class.
     */
    public void changePin(ChangePin pin) {
        ApiFactory api = new ApiFactory();
        addDisposable(api.createApi(context, true)
                .changePin(pin)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(result -> pinResult.onNext(toPinResult(result)),
                    error -> {
                        // A RetrofitException with a response means the server rejected the change
                        // (0); anything else yields -1.
                        if (error instanceof RetrofitException && ((RetrofitException) error).getResponse() != null)
                            pinResult.onNext(0);
                        else
                            pinResult.onNext(-1);
                    }));

    }

    public Observable<Boolean> getFormValid() {
        return formValid;
    }

    public Observable<Integer> getPinStatus() {
        return pinStatus;
    }

    /**
     * Any successful response maps to 1.
     */
    private Integer toPinResult(ChangePin pin) {
        return 1;
    }
}
