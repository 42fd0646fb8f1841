/*
 * Checks an email field as it is typed and sends the forgot-password request for a given address.
 * The constructor maps every text change to a pattern match on emailValid. checkEmail posts the
 * outcome to emailStatus as 1, 0 or -1. Both flows end when the fragment is destroyed.
 */
package de.gartatra.washapp.android.viewmodels;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.service.RetrofitException;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import okhttp3.ResponseBody;

public class EmailCheckViewModel extends BaseViewModel {

    private RxFragment fragment;
    private Observable<CharSequence> emailInput;
    private BehaviorSubject<Integer> emailStatus = BehaviorSubject.create();
    private BehaviorSubject<Boolean> emailValid = BehaviorSubject.create();

    public EmailCheckViewModel(RxFragment fragment, Observable<CharSequence> emailInput) {
        this.fragment = fragment;
        this.emailInput = emailInput;
        // An error in the input stream is turned into a final false instead of reaching the
        // subject's subscribers.
        addDisposable(this.emailInput
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(this::isValidEmail)
                .subscribe(res -> emailValid.onNext(res), t -> emailValid.onNext(false))
        );
    }

    /**
     * Uses createApi with false. The subscription is bound only to the fragment's DESTROY event.
     */
    public void checkEmail(String email){
        ApiFactory api = new ApiFactory();
        api.createApi(this.fragment.getContext(), false)
                .forgotPassword(email)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(result -> emailStatus.onNext(toStatusCode(result)),
                        throwable -> {
                            // A RetrofitException with a response gives 0; other failures, such as
                            // a missing connection, give -1.
                            if(throwable instanceof RetrofitException && ((RetrofitException) throwable).getResponse() != null) {
                                emailStatus.onNext(0);
                            } else {
                                emailStatus.onNext(-1);
                            }
                        });
    }

    public BehaviorSubject<Integer> getEmailStatus() {
        return emailStatus;
    }

    public Observable<Boolean> getEmailValid() {return emailValid;}

    /**
     * A body of at most two bytes maps to 1, a longer one to 0; an unknown length, reported as -1,
     * also maps to 1.
     */
    private Integer toStatusCode(ResponseBody in){
        return in.contentLength() <= 2 ? 1 : 0;
    }

    private Boolean isValidEmail(CharSequence input) {
        // Matching uses the platform's EMAIL_ADDRESS pattern on the whole string, so leading or
        // trailing text makes it fail.
        return android.util.Patterns.EMAIL_ADDRESS.matcher(input.toString()).matches();
    }
}
