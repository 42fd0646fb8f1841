/*
 * Validates a PIN, its repetition and an AGB checkbox as the user types, and sends the
 * registration request. Each field stream is mapped on the main thread to a state of 0, 1 or 2. A
 * derived match stream and the AGB state are joined with combineLatest, and combineResults
 * corrects the repeat and match states from the stored pin and repeatPin before appending an
 * overall flag to validationResult. register posts a CreateUser request built from the PIN,
 * account and device info, saves the account with its server id on success, and reports the
 * outcome on registrationResult.
 */
package de.gartatra.washapp.android.viewmodels;

import android.content.Context;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.Constants;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.rest.response.CreateUser;
import de.gartatra.washapp.android.rest.response.UserAccount;
import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.service.RetrofitException;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;

public class RegistrationViewModel extends BaseViewModel {
    private BehaviorSubject<ArrayList<Integer>> validationResult;
    private BehaviorSubject<Integer> registrationResult;
    /**
     * Latest texts of the two PIN fields, written by the validators and read by combineResults.
     * pin changes only on non-empty input, so it keeps the last non-empty value.
     */
    private String pin = "";
    private String repeatPin = "";
    private RxFragment fragment;
    private UserAccount userAccount;
    private Context context;
    private UserSettings settings;

    public RegistrationViewModel(RxFragment fragment, ArrayList<Observable<CharSequence>> args, Observable<Boolean> agbAccepted) {
        // The application object must be a WashAppApplication; its UserSettings supply the AGB
        // version store, the device info and the saved account.
        settings = ((WashAppApplication) fragment.getActivity().getApplicationContext()).getUserSettings();
        validationResult = BehaviorSubject.create();
        registrationResult = BehaviorSubject.create();
        this.fragment = fragment;
        this.context = fragment.getActivity();
        Observable<Integer> pinResult = args.get(0)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(pin -> {
                    return validatePin(pin.toString());
                });
        Observable<Integer> repeatPinResult = args.get(1)
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(repeatPin -> {
                    return validateRepeatPin(repeatPin.toString());
                });
        // 2 only when the PIN has five characters and the repeat matched the stored pin when it
        // was validated; otherwise 1.
        Observable<Integer> pinsMatchObservable = Observable.combineLatest(pinResult, repeatPinResult, (resultPin, resultRepeatPin) -> {
            return (resultPin == 2) && (resultRepeatPin == 2) ? 2 : 1;
        })
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY));

        Observable combinedObservables = Observable.combineLatest(pinResult, repeatPinResult, agbAccepted
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                        .map(agb -> {
                            return validateAgb(agb);
                        }),
                pinsMatchObservable,
                (resultPin, resultRePin, resultAGB, resultSame) -> {
                    // Index 0 is the PIN, 1 the repeat, 2 the AGB and 3 the match; combineResults
                    // reads these positions and appends the overall flag as index 4.
                    ArrayList<Integer> result = new ArrayList<Integer>() {{
                        add(resultPin);
                        add(resultRePin);
                        add(resultAGB);
                        add(resultSame);
                    }};
                    return combineResults(result);
                }
        );

        combinedObservables.observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(results -> {
                            validationResult.onNext((ArrayList<Integer>) results);
                        }
                );
    }

    private Integer validateAgb(Boolean accepted) {
        // Each true emission saves Constants.AGB_VERSION again; false gives state 1.
        if (accepted == true) {
            settings.saveAgbVersion(Constants.AGB_VERSION);
        }
        return (accepted) ? 2 : 1;
    }

    private Integer validatePin(String pin) {
        int state = 0;
        if (pin.length() > 0) {
            this.pin = pin;
            // Five characters gives 2; "1234" or "123456" gives 1.
            if (pin.length() == 5) {
                state = 2;
            } else {
                state = 1;
            }
        }
        return state;
    }

    private Integer validateRepeatPin(String repeatPin) {
        this.repeatPin = repeatPin;
        int state = 0;
        if (repeatPin.length() > 0) {
            // Compared with the pin last stored by validatePin, so the result depends on which
            // field changed last; combineResults checks it again.
            if (repeatPin.equals(pin)) {
                state = 2;
            } else {
                state = 1;
            }
        }
        return state;
    }

    private ArrayList<Integer> combineResults(ArrayList<Integer> results) {
        // The repeat and match states follow a changed PIN too, not only a changed repeat field.
        if (repeatPin.length() > 0 && pin.length() > 0) {
            results.set(1, repeatPin.equals(pin) ? 2 : 1);
            results.set(3, repeatPin.equals(pin) && results.get(0) == 2 ? 2 : 1);
        }
        // With a PIN but an empty repeat field the repeat state shows 2, while the match state
        // from pinsMatchObservable stays 1 and keeps the overall flag at 1.
        if (repeatPin.length() == 0 && pin.length() > 0) {
            results.set(1, 2);
        }
        // The PIN state is checked only through index 3. Example: pin and repeat "12345" with AGB
        // accepted give [2,2,2,2,2]; both "1234" give [1,2,2,1,1].
        boolean isValid = results.get(1) == 2 && results.get(2) == 2 && results.get(3) == 2;
        results.add(isValid ? 2 : 1);
        return results;
    }

    public Observable<ArrayList<Integer>> getValidationResult() {
        return validationResult;
    }

    public void register(String pin, UserAccount user) {
        userAccount = user;
        // Sets the account's locale to the language code of the fragment's current configuration
        // before the request is sent.
        userAccount.setLocale(fragment.getResources().getConfiguration().locale.getLanguage());
        CreateUser request = new CreateUser();
        request.setPin(pin);
        request.setUserAccount(user);
        request.setDevice(settings.getDeviceInfo());
        ApiFactory apiFactory = new ApiFactory();
        addDisposable(apiFactory.createApi(this.context, false).registerUser(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(response -> {
                            // Only the server id is taken from the response; the rest of the saved
                            // account is the local object that was sent.
                            userAccount.setServerId(response.getUserAccount().getServerId());
                            settings.saveUserAccount(userAccount);
                            registrationResult.onNext(1);
                        }, throwable -> {
                            // Result 0 means the server answered with an error, -1 means there was
                            // no response or another failure, and 1 means success.
                            if (throwable instanceof RetrofitException && ((RetrofitException) throwable).getResponse() != null) {
                                registrationResult.onNext(0);
                            } else {
                                registrationResult.onNext(-1);
                            }
                        }
                ));
    }

    public BehaviorSubject<Integer> getRegistrationResult() {
        return registrationResult;
    }
}
