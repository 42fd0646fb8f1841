/*
 * Logs a user in with email and password, validates both fields while they are typed, and can
 * start loading usages after a successful login. login builds an authenticated service from the
 * credentials and fetches the user account. On success it stores the account with the entered
 * password and then emits 1 on loginResult. The field validators publish 0, 1 or 2 on emailResult
 * and passwordResult.
 */
package de.gartatra.washapp.android.viewmodels;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.rest.response.UserAccount;
import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.service.AuthInterceptor;
import de.gartatra.washapp.android.service.RetrofitException;
import de.gartatra.washapp.android.service.ServiceGenerator;
import de.gartatra.washapp.android.service.WashApi;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

public class LoginViewModel extends BaseViewModel {

    private BehaviorSubject<Integer> emailResult = BehaviorSubject.create();
    private BehaviorSubject<Integer> passwordResult = BehaviorSubject.create();
    /**
     * Set to false by the first validatePassword call, so only the first password emission is
     * treated specially.
     */
    private boolean firstCheck = true;
    /**
     * When true, a successful login also starts a usage load.
     */
    private boolean autoNavigate = true;
    private RxFragment fragment;
    private RxAppCompatActivity activity;
    private WashAppApplication application;
    private BehaviorSubject<Integer> loginResult = BehaviorSubject.create();
    /**
     * Holds the password for the success callback, which writes it into the saved account.
     */
    private String password;

    /**
     * Wires field validation; the activity cast requires an RxAppCompatActivity and a
     * WashAppApplication, otherwise it throws ClassCastException.
     */
    public LoginViewModel(RxFragment fragment,
                          Observable<CharSequence> emailChangeObservable,
                          Observable<CharSequence> passwordChangeObservable) {

        this.fragment = fragment;
        activity = (RxAppCompatActivity) fragment.getActivity();
        application = (WashAppApplication) activity.getApplication();

        emailChangeObservable
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(email -> validateEmail(email.toString()))
                .subscribe(result -> emailResult.onNext(result));

        passwordChangeObservable
                .observeOn(AndroidSchedulers.mainThread())
                .compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .map(pwd -> validatePassword(pwd.toString()))
                .subscribe(result -> passwordResult.onNext(result));
    }

    /**
     * Sets up login only: no field streams are wired, so emailResult and passwordResult never emit
     * with this constructor.
     */
    public LoginViewModel(RxFragment fragment, boolean autoNavigate) {
        this.fragment = fragment;
        activity = (RxAppCompatActivity) fragment.getActivity();
        application = (WashAppApplication) activity.getApplication();
        this.autoNavigate = autoNavigate;
    }

    public void login(String username, String password) {
        Context context = fragment.getContext();
        this.password = password;
        // Joined as "username:password" and handed to AuthInterceptor together with the package
        // info.
        String credentials = username + ":" + this.password;

        // If the package lookup throws, info stays null and is passed on as null.
        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Builds the service directly with ServiceGenerator so that this request carries the given
        // credentials.
        WashApi service = ServiceGenerator.createService(WashApi.class, ApiFactory.baseUrl(),
                new AuthInterceptor(credentials, info));
        addDisposable(service.getUserAccount()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(result -> {
                    UserSettings userSettings = application.getUserSettings();
                    // The entered password is set on the returned account before it is saved
                    // through the application's UserSettings.
                    result.setPassword(this.password);
                    userSettings.saveUserAccount(result);
                    if (autoNavigate) {
                        // The new UsageViewModel is bound to the same fragment, so its request
                        // also ends on that fragment's destruction.
                        UsageViewModel usageViewModel = new UsageViewModel(fragment);
                        usageViewModel.loadUsages();
                    }
                    // Emitted after saving, so subscribers see success only once the account is
                    // stored.
                    loginResult.onNext(toLoginResult(result));
                }, throwable -> {
                    // A RetrofitException with a response, such as rejected credentials, gives 0;
                    // other failures give -1.
                    if(throwable instanceof RetrofitException && ((RetrofitException) throwable).getResponse() != null)
                        loginResult.onNext(0);
                    else
                        loginResult.onNext(-1);
                }));
    }

    public BehaviorSubject<Integer> getLoginResult() {
        return loginResult;
    }

    private Integer toLoginResult(UserAccount account) {
        return 1;
    }

    public Observable<Integer> getEmailResult(){
        return emailResult;
    }

    public Observable<Integer> getPasswordResult() {
        return passwordResult;
    }

    private Integer validateEmail(String email) {
        // Returns 0 for empty input, 2 for a pattern match and 1 otherwise.
        if(email.isEmpty())
            return 0;
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches() ? 2 : 1;
    }

    // The first emitted value is ignored so an untouched field shows no error
    private Integer validatePassword(String password) {
        if(firstCheck) {
            firstCheck = false;
            return 0;
        }
        // After the first call, an empty password gives 1 and any non-empty one gives 2.
        return password.isEmpty() ? 1 : 2;
    }
}
