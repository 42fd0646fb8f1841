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

import io.reactivex.e;

import java.util.ArrayList;

public class RegisterViewModel extends BaseViewModel {

    private RxFragment fragment;
    private Context context;
    private UserAccount user;
    private String password = "";
    private String repeatedPassword = "";
    private io.reactivex.g.a<ArrayList<Integer>> formStatuses = io.reactivex.g.a.b();
    private io.reactivex.g.a<ApiResult<CheckEmail>> registerResult = io.reactivex.g.a.b();

    public RegisterViewModel(RxFragment fragment, ArrayList<e<CharSequence>> observables) {
        this.fragment = fragment;
        context = this.fragment.getActivity();
        e<Integer> emailStatusObs = observables.get(0)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(input -> emailStatus(input.toString()));
        e<Integer> passwordStatusObs = observables.get(1)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(input -> passwordStatus(input.toString()));
        e<Integer> repeatStatusObs = observables.get(2)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(input -> repeatStatus(input.toString()));
        final e<Integer> bothStatusObs =
                e.a(passwordStatusObs, repeatStatusObs, (pwd, rePwd) -> {
                    if (pwd == 2 && rePwd == 2)
                        return 2;
                    return 1;})
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY));

        e.a(emailStatusObs, passwordStatusObs, repeatStatusObs, bothStatusObs,
                this::combineStatuses)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .b(result -> formStatuses.a_(result));
    }

    private Integer emailStatus(String input){
        if(input.length() > 0)
            return Patterns.EMAIL_ADDRESS.matcher(input).matches() ? 2 : 1;
        return 0;
    }

    private Integer passwordStatus(String input){
        password = input;
        if(password.length() > 5)
            return 2;
        return password.length() != 0 ? 1 : 0;
    }

    private Integer repeatStatus(String input){
        repeatedPassword = input;
        if(repeatedPassword.length() != 0){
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
        if(repeatedPassword.length() > 0 && password.length() > 0) {
            if(!repeatedPassword.equals(password)){
                result.set(2, 1);
            }
        }
        if(repeatedPassword.length() == 0 && password.length() > 0) {
            result.set(2, 2);
        }
        int isValid =
                ((result.get(0) == 2) && (result.get(2) == 2) && (result.get(3) == 2)) ? 2 : 1;
        result.add(isValid);
        return result;
    }

    public e<ArrayList<Integer>> getFormStatuses(){
        return formStatuses;
    }

    public void register(String email, String password) {
        user = new UserAccount();
        user.setPassword(password);
        ApiFactory api = new ApiFactory();
        addDisposable(api.createApi(context, false)
                .checkEmail(email)
                .b(io.reactivex.f.a.c())
                .a(io.reactivex.a.b.a.a())
                .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(
                result -> {
                    if(result.isValid())
                        user.setUsername(result.getEmail());
                    registerResult.a_(new ApiResult<>(result));
                },
                err -> registerResult.a_(new ApiResult<>(null)))
        );
    }

    public UserAccount getUser() {
        return user;
    }

    public io.reactivex.g.a<ApiResult<CheckEmail>> getRegisterResult() {
        return registerResult;
    }
}
