package de.gartatra.washapp.android.viewmodels;

import android.content.Context;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.utils.BaseViewModel;

import okhttp3.ab;

public class CheckCodeViewModel extends BaseViewModel {

    private RxFragment fragment;
    private Context context;
    private io.reactivex.g.a<Integer> result = io.reactivex.g.a.b();

    public CheckCodeViewModel(RxFragment fragment) {
        this.fragment = fragment;
        context = this.fragment.getActivity();
    }

    public io.reactivex.g.a<Integer> getResult() {
        return result;
    }

    public void sendRequest(){
        ApiFactory api = new ApiFactory();
        addDisposable(api.createApi(context, true)
                .forgotPin()
                .b(io.reactivex.f.a.c())
                .a(io.reactivex.a.b.a.a())
                .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .a(response -> result.a_(toStatusCode(response)),
                        throwable -> result.a_(-1))
        );
    }

    private Integer toStatusCode(ab in){
        return in.b() <= 2 ? 1 : 0;
    }
}
