/*
 * Turns three password text streams (old, new, repeated) into validation state and sends the
 * password change to the server. The constructor wires every stream once. Each field is mapped to
 * a length check, new and repeated text are compared for equality, and the four booleans are ANDed
 * into formValid. The raw texts are also folded into a bitmask on fieldStatus. changePassword runs
 * the request and reports through changeResult. Every stream is bound to the fragment's DESTROY
 * event, so nothing emits after the fragment is destroyed.
 */
package de.gartatra.washapp.android.viewmodels;

import android.content.Context;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.rest.response.ChangePassword;
import de.gartatra.washapp.android.rest.response.UserAccount;
import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.service.RetrofitException;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;

public class ChangePasswordViewModel extends BaseViewModel {

    private RxFragment fragment;
    private Context context;
    private Observable<Boolean> oldValid;
    private Observable<Boolean> newValid;
    private Observable<Boolean> repeatValid;
    private Observable<Boolean> matchValid;
    /**
     * Shared by isLongEnough and computeStatus: with 6, "abcdef" passes and "abcde" fails.
     */
    private int minLength = 6;
    /**
     * Emits 1 on success, 0 when the server sent an error response, and -1 when no response
     * arrived; as a BehaviorSubject it replays the last value to late subscribers.
     */
    private BehaviorSubject<Integer> changeResult = BehaviorSubject.create();
    private BehaviorSubject<Boolean> formValid = BehaviorSubject.create();
    /**
     * Carries the bitmask built by computeStatus for per-field error display.
     */
    private BehaviorSubject<Integer> fieldStatus = BehaviorSubject.create();

    /**
     * Reads indices 0, 1 and 2 of the list as old, new and repeated password, so a list shorter
     * than three throws IndexOutOfBoundsException.
     */
    public ChangePasswordViewModel(RxFragment fragment, ArrayList<Observable<CharSequence>> observables){
        this.fragment = fragment;
        context = this.fragment.getActivity();

        oldValid = observables.get(0)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> isLongEnough(input.toString()));
        newValid = observables.get(1)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> isLongEnough(input.toString()));
        repeatValid = observables.get(2)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> isLongEnough(input.toString()));

        // Compares the raw new and repeated texts; combineLatest emits only after both fields have
        // emitted at least once.
        matchValid = Observable.combineLatest(observables.get(1), observables.get(2), (c1, c2) -> c1.toString().equals(c2.toString()))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY));

        // For example, old "secret1", new "abcdef", repeat "abcdef" gives true; changing the
        // repeat to "abcdeg" gives false through matchValid alone.
        Observable.combineLatest(oldValid, newValid, repeatValid, matchValid, (b1, b2, b3, b4) -> b1 && b2 && b3 && b4)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(formStatus -> formValid.onNext(formStatus));

        // Uses raw text rather than the boolean streams, so empty fields can be told apart from
        // short ones.
        Observable.combineLatest(observables.get(0), observables.get(1), observables.get(2), (c1, c2, c3) -> computeStatus(c1, c2, c3))
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(status -> fieldStatus.onNext(status));
    }

    // Bit i marks a non-empty field that is too short, bit 7 marks differing new and repeated passwords
    private Integer computeStatus(CharSequence c1, CharSequence c2, CharSequence c3) {
        // Putting the fields in a list lets the loop index double as the bit position.
        ArrayList<CharSequence> input = new ArrayList<CharSequence>() {{
           add(c1);
           add(c2);
           add(c3);
        }};
        int status = 0;
        for(int i = 0; i < input.size(); i++) {
            // Example: c1 "", c2 "abc", c3 "abcdef" sets only bit 1, giving 2. Empty fields are
            // never flagged.
            status |= (input.get(i).length() > 0 && input.get(i).length() < minLength) ? 1 << i : 0;
        }
        // Two empty fields are equal and leave bit 7 clear. With the example above, "abc" differs
        // from "abcdef", so the status becomes 2 | 128 = 130.
        status |= input.get(1).toString().equals(input.get(2).toString()) ? 0 : 1 << 7;
        return status;
    }

    public Boolean isLongEnough(String input) {
        // An empty string fails here even though computeStatus does not flag it.
        return input.length() >= minLength;
    }

    public BehaviorSubject<Integer> getChangeResult(){
        return changeResult;
    }

    /**
     * The call is made on the IO scheduler and its result is handled on the main thread. The
     * disposable goes to the base class through addDisposable.
     */
    public void changePassword(ChangePassword password) {
        ApiFactory api = new ApiFactory();
        addDisposable(api.createApi(context, true)
                .changePassword(password)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(result -> {
                    // The new password is written into the locally stored account before the
                    // result is emitted, so subscribers see success only after the account has
                    // been saved.
                    UserSettings settings = new UserSettings(context);
                    UserAccount userAccount = settings.getUserAccount();
                    userAccount.setPassword(password.getPasswordNew());
                    settings.saveUserAccount(userAccount);
                    changeResult.onNext(toChangeResult(result));
                }, error -> {
                    // Only a RetrofitException that carries a response yields 0; any other failure
                    // yields -1.
                    if (error instanceof RetrofitException && ((RetrofitException) error).getResponse() != null)
                        changeResult.onNext(0);
                    else
                        changeResult.onNext(-1);
                }));
    }

    public Observable<Boolean> getFormValid() {
        return formValid;
    }

    public Observable<Integer> getFieldStatus() {
        return fieldStatus;
    }

    /**
     * Maps any successful response to 1, whatever its content.
     */
    private Integer toChangeResult(ChangePassword pwd) {
        return 1;
    }
}
