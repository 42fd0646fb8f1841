/*
 * Tracks registration form state and starts registration by checking the email with the server.
 * The constructor maps email, password and repeated password to statuses (0 empty, 1 invalid, 2
 * valid). It combines these with a joint password status and publishes a five-entry list on
 * formStatuses. The password mappers store the latest texts in fields, which combineStatuses then
 * reads to recompute the repeat and match entries. register keeps a UserAccount and publishes the
 * server's email check wrapped in ApiResult.
 */
package de.gartatra.washapp.android.viewmodels;

import android.content.Context;
import android.util.Patterns;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.rest.response.CheckEmail;
import de.gartatra.washapp.android.rest.response.UserAccount;
import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.utils.ApiResult;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;

public class RegisterViewModel extends BaseViewModel {

    private RxFragment fragment;
    private Context context;
    private UserAccount user;
    /**
     * Written by passwordStatus and read by repeatStatus and combineStatuses; starts empty, so
     * checks before any input see length 0.
     */
    private String password = "";
    private String repeatedPassword = "";
    /**
     * Holds email, password, repeat, match and overall status, in that order.
     */
    private BehaviorSubject<ArrayList<Integer>> formStatuses = BehaviorSubject.create();
    private BehaviorSubject<ApiResult<CheckEmail>> registerResult = BehaviorSubject.create();

    /**
     * Reads list indices 0 to 2 as email, password and repeated password.
     */
    public RegisterViewModel(RxFragment fragment, ArrayList<Observable<CharSequence>> observables) {
        this.fragment = fragment;
        context = this.fragment.getActivity();
        Observable<Integer> emailStatusObs = observables.get(0)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> emailStatus(input.toString()));
        Observable<Integer> passwordStatusObs = observables.get(1)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> passwordStatus(input.toString()));
        Observable<Integer> repeatStatusObs = observables.get(2)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(input -> repeatStatus(input.toString()));
        // Yields 2 only when both password statuses are 2; for example, password "abcdef" with a
        // matching repeat gives 2, anything else gives 1.
        final Observable<Integer> bothStatusObs =
                Observable.combineLatest(passwordStatusObs, repeatStatusObs, (pwd, rePwd) -> {
                    if (pwd == 2 && rePwd == 2)
                        return 2;
                    return 1;})
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY));

        // Emits only after all four status streams have produced a value.
        Observable.combineLatest(emailStatusObs, passwordStatusObs, repeatStatusObs, bothStatusObs,
                this::combineStatuses)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(result -> formStatuses.onNext(result));
    }

    private Integer emailStatus(String input){
        if(input.length() > 0)
            return Patterns.EMAIL_ADDRESS.matcher(input).matches() ? 2 : 1;
        return 0;
    }

    private Integer passwordStatus(String input){
        // Side effect: stores the latest password for repeatStatus and combineStatuses.
        password = input;
        // "abcde" gives 1, "abcdef" gives 2 and "" gives 0.
        if(password.length() > 5)
            return 2;
        return password.length() != 0 ? 1 : 0;
    }

    private Integer repeatStatus(String input){
        repeatedPassword = input;
        if(repeatedPassword.length() != 0){
            // Compares with the password stored last, so the result depends on which field emitted
            // most recently.
            return repeatedPassword.equals(password) ? 2 : 1;
        }else {
            return 0;
        }
    }

    // Returns the four statuses plus an overall form status (2 = valid, 1 = invalid) as fifth entry
    private ArrayList<Integer> combineStatuses(Integer email, Integer pwd, Integer repeat, Integer
            match) {
        ArrayList<Integer> result = new ArrayList<Integer>() {{
            add(email);
            add(pwd);
            add(repeat);
            add(match);
        }};
        // The repeat and match statuses follow a changed password too, not only a changed repeat.
        if(repeatedPassword.length() > 0 && password.length() > 0) {
            // The match entry needs equal texts and a password status of 2: "abc" repeated as
            // "abc" gives repeat 2 but match 1.
            result.set(2, repeatedPassword.equals(password) ? 2 : 1);
            result.set(3, repeatedPassword.equals(password) && pwd == 2 ? 2 : 1);
        }
        // With a password but no repeat yet, the repeat entry is shown as valid, so the empty
        // field shows no error.
        if(repeatedPassword.length() == 0 && password.length() > 0) {
            result.set(2, 2);
        }
        int isValid =
                ((result.get(0) == 2) && (result.get(2) == 2) && (result.get(3) == 2)) ? 2 : 1;
        result.add(isValid);
        return result;
    }

    public Observable<ArrayList<Integer>> getFormStatuses(){
        return formStatuses;
    }

    /**
     * Only checks the email with the server; the password is kept on the local UserAccount, which
     * getUser exposes.
     */
    public void register(String email, String password) {
        user = new UserAccount();
        user.setPassword(password);
        ApiFactory api = new ApiFactory();
        addDisposable(api.createApi(context, false)
                .checkEmail(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(
                result -> {
                    // The username is set only when the server reports the email as valid.
                    if(result.isValid())
                        user.setUsername(result.getEmail());
                    registerResult.onNext(new ApiResult<>(result));
                },
                err -> registerResult.onNext(new ApiResult<>(null)))
        );
    }

    /**
     * Returns null until register has been called.
     */
    public UserAccount getUser() {
        return user;
    }

    public BehaviorSubject<ApiResult<CheckEmail>> getRegisterResult() {
        return registerResult;
    }
}
