package de.gartatra.washapp.android.viewmodels;

import android.content.Context;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.rest.response.ChangePin;
import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.service.RetrofitException;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.e;

import java.util.ArrayList;

public class ChangePinViewModel extends BaseViewModel {
    private RxFragment fragment;
    private Context context;
    private e<Boolean> firstValid;
    private e<Boolean> secondValid;
    private e<Boolean> thirdValid;
    private e<Boolean> matchValid;
    private io.reactivex.g.a<Integer> pinResult = io.reactivex.g.a.b();
    private io.reactivex.g.a<Boolean> formValid = io.reactivex.g.a.b();
    private io.reactivex.g.a<Integer> pinStatus = io.reactivex.g.a.b();

    public ChangePinViewModel(RxFragment fragment, ArrayList<e<CharSequence>> observables){
        this.fragment = fragment;
        context = this.fragment.getActivity();

        firstValid = observables.get(0)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(input -> isFiveDigits(input.toString()));
        secondValid = observables.get(1)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(input -> isFiveDigits(input.toString()));
        thirdValid = observables.get(2)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(input -> isFiveDigits(input.toString()));
        matchValid = e.a(observables.get(1), observables.get(2), (c1, c2) -> c1.toString().equals(c2.toString()))
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY));

        e.a(firstValid, secondValid, thirdValid, matchValid, (b1, b2, b3, b4) -> b1 && b2 && b3 && b4)
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .b(formStatus -> formValid.a_(formStatus));

        e.a(observables.get(0), observables.get(1), observables.get(2), (c1, c2, c3) -> computeStatus(c1, c2, c3))
                .a(io.reactivex.a.b.a.a())
                .a(this.fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .b(status -> pinStatus.a_(status));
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
            status |= (input.get(i).length() > 0 && input.get(i).length() < 5) ? 1 << i : 0;
        }
        status |= input.get(1).toString().equals(input.get(2).toString()) ? 0 : 1 << 7;
        return status;
    }

    private Boolean isFiveDigits(String pin){
        return pin.length() == 5;
    }

    public io.reactivex.g.a<Integer> getPinResult(){
        return pinResult;
    }

    public void changePin(ChangePin pin) {
        ApiFactory api = new ApiFactory();
        addDisposable(api.createApi(context, true)
                .changePin(pin)
                .b(io.reactivex.f.a.c())
                .a(io.reactivex.a.b.a.a())
                .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(result -> pinResult.a_(toPinResult(result)),
                    error -> {
                        if (((RetrofitException) error).getResponse() != null)
                            pinResult.a_(0);
                        else
                            pinResult.a_(-1);
                    }));

    }

    public e<Boolean> getFormValid() {
        return formValid;
    }

    public e<Integer> getPinStatus() {
        return pinStatus;
    }

    private Integer toPinResult(ChangePin pin) {
        return 1;
    }
}
