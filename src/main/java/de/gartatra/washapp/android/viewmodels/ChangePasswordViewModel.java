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

import io.reactivex.e;

import java.util.ArrayList;

public class ChangePasswordViewModel extends BaseViewModel {

    private RxFragment fragment;
    private Context context;
    private e<Boolean> oldValid;
    private e<Boolean> newValid;
    private e<Boolean> repeatValid;
    private e<Boolean> matchValid;
    private int minLength = 6;
    private io.reactivex.g.a<Integer> changeResult = io.reactivex.g.a.b();
    private io.reactivex.g.a<Boolean> formValid = io.reactivex.g.a.b();
    private io.reactivex.g.a<Integer> fieldStatus = io.reactivex.g.a.b();

    public ChangePasswordViewModel(RxFragment fragment, ArrayList<e<CharSequence>> observables){
        this.fragment = fragment;
        context = this.fragment.getActivity();

        oldValid = observables.get(0)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(input -> isLongEnough(input.toString()));
        newValid = observables.get(1)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(input -> isLongEnough(input.toString()));
        repeatValid = observables.get(2)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(input -> isLongEnough(input.toString()));

        matchValid = e.a(observables.get(1), observables.get(2), (c1, c2) -> c1.toString().equals(c2.toString()))
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY));

        e.a(oldValid, newValid, repeatValid, matchValid, (b1, b2, b3, b4) -> b1 && b2 && b3 && b4)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .b(formStatus -> formValid.a_(formStatus));

        e.a(observables.get(0), observables.get(1), observables.get(2), (c1, c2, c3) -> computeStatus(c1, c2, c3))
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .b(status -> fieldStatus.a_(status));
    }

    // Bit i marks a non-empty field that is too short, bit 7 marks differing new and repeated passwords
    private Integer computeStatus(CharSequence c1, CharSequence c2, CharSequence c3) {
        ArrayList<CharSequence> input = new ArrayList<CharSequence>() {{
           add(c1);
           add(c2);
           add(c3);
        }};
        int status = 0;
        for(int i = 0; i < input.size(); i++) {
            status |= (input.get(i).length() > 0 && input.get(i).length() < minLength) ? 1 << i : 0;
        }
        status |= input.get(1).toString().equals(input.get(2).toString()) ? 0 : 1 << 7;
        return status;
    }

    public Boolean isLongEnough(String input) {
        return input.length() >= minLength;
    }

    public io.reactivex.g.a<Integer> getChangeResult(){
        return changeResult;
    }

    public void changePassword(ChangePassword password) {
        ApiFactory api = new ApiFactory();
        addDisposable(api.createApi(context, true)
                .changePassword(password)
                .b(io.reactivex.f.a.c())
                .a(io.reactivex.a.b.a.a())
                .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(result -> {
                    UserSettings settings = new UserSettings(context);
                    UserAccount userAccount = settings.getUserAccount();
                    userAccount.setPassword(password.getPasswordNew());
                    settings.saveUserAccount(userAccount);
                    changeResult.a_(toChangeResult(result));
                }, error -> {
                    if (((RetrofitException) error).getResponse() != null)
                        changeResult.a_(0);
                    else
                        changeResult.a_(-1);
                }));
    }

    public e<Boolean> getFormValid() {
        return formValid;
    }

    public e<Integer> getFieldStatus() {
        return fieldStatus;
    }

    private Integer toChangeResult(ChangePassword pwd) {
        return 1;
    }
}
