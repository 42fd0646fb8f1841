package de.gartatra.washapp.android.viewmodels;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.service.RetrofitException;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.e;

import okhttp3.ab;

public class EmailCheckViewModel extends BaseViewModel {

    private RxFragment fragment;
    private e<CharSequence> emailInput;
    private io.reactivex.g.a<Integer> emailStatus = io.reactivex.g.a.b();
    private io.reactivex.g.a<Boolean> emailValid = io.reactivex.g.a.b();

    public EmailCheckViewModel(RxFragment fragment, e<CharSequence> emailInput) {
        this.fragment = fragment;
        this.emailInput = emailInput;
        addDisposable(this.emailInput
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(this::isValidEmail)
                .a(res -> emailValid.a_(res), t -> emailValid.a_(false))
        );
    }

    public void checkEmail(String email){
        ApiFactory api = new ApiFactory();
        api.createApi(this.fragment.getContext(), false)
                .forgotPassword(email)
                .b(io.reactivex.f.a.c())
                .a(io.reactivex.a.b.a.a())
                .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(result -> emailStatus.a_(toStatusCode(result)),
                        throwable -> {
                            if(((RetrofitException) throwable).getResponse() != null) {
                                emailStatus.a_(0);
                            } else {
                                emailStatus.a_(-1);
                            }
                        });
    }

    public io.reactivex.g.a<Integer> getEmailStatus() {
        return emailStatus;
    }

    public e<Boolean> getEmailValid() {return emailValid;}

    private Integer toStatusCode(ab in){
        return in.b() <= 2 ? 1 : 0;
    }

    private Boolean isValidEmail(CharSequence input) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(input.toString()).matches();
    }
}
