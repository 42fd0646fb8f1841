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
import de.gartatra.washapp.android.service.AuthInterceptor;
import de.gartatra.washapp.android.service.RetrofitException;
import de.gartatra.washapp.android.service.ServiceGenerator;
import de.gartatra.washapp.android.service.WashApi;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.e;

public class LoginViewModel extends BaseViewModel {

    private io.reactivex.g.a<Integer> emailResult = io.reactivex.g.a.b();
    private io.reactivex.g.a<Integer> passwordResult = io.reactivex.g.a.b();
    private boolean firstCheck = true;
    private boolean autoNavigate = true;
    private RxFragment fragment;
    private RxAppCompatActivity activity;
    private WashAppApplication application;
    private io.reactivex.g.a<Integer> loginResult = io.reactivex.g.a.b();
    private String password;

    public LoginViewModel(RxFragment fragment,
                          e<CharSequence> emailChangeObservable,
                          e<CharSequence> passwordChangeObservable) {

        this.fragment = fragment;
        activity = (RxAppCompatActivity) fragment.getActivity();
        application = (WashAppApplication) activity.getApplication();

        emailChangeObservable
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(email -> validateEmail(email.toString()))
                .b(result -> emailResult.a_(result));

        passwordChangeObservable
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(pwd -> validatePassword(pwd.toString()))
                .b(result -> passwordResult.a_(result));
    }

    public LoginViewModel(RxFragment fragment, boolean autoNavigate) {
        this.fragment = fragment;
        activity = (RxAppCompatActivity) fragment.getActivity();
        application = (WashAppApplication) activity.getApplication();
        this.autoNavigate = autoNavigate;
    }

    public void login(String username, String password) {
        Context context = fragment.getContext();
        this.password = password;
        String credentials = username + ":" + this.password;

        PackageInfo info = null;
        try {
            info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
        }

        WashApi service = ServiceGenerator.createService(WashApi.class, "https://api.carcare.example/",
                new AuthInterceptor(credentials, info));
        addDisposable(service.getUserAccount()
                .b(io.reactivex.f.a.c())
                .a(io.reactivex.a.b.a.a())
                .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(result -> {
                    UserSettings userSettings = application.getUserSettings();
                    result.setPassword(this.password);
                    userSettings.saveUserAccount(result);
                    if (autoNavigate) {
                        UsageViewModel usageViewModel = new UsageViewModel(fragment);
                        usageViewModel.loadUsages();
                    }
                    loginResult.a_(toLoginResult(result));
                }, throwable -> {
                    if(((RetrofitException) throwable).getResponse() != null)
                        loginResult.a_(0);
                    else
                        loginResult.a_(-1);
                }));
    }

    public io.reactivex.g.a<Integer> getLoginResult() {
        return loginResult;
    }

    private Integer toLoginResult(UserAccount account) {
        return 1;
    }

    public e<Integer> getEmailResult(){
        return emailResult;
    }

    public e<Integer> getPasswordResult() {
        return passwordResult;
    }

    private Integer validateEmail(String email) {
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
        return password.isEmpty() ? 1 : 2;
    }
}
