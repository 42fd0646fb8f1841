/*
 * Triggers the forgot-PIN request for the logged-in user and publishes the outcome on a
 * BehaviorSubject. sendRequest maps a response body of at most two bytes to 1, a longer one to 0,
 * and any failure to -1.
 */
package de.gartatra.washapp.android.viewmodels;

import android.content.Context;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import okhttp3.ResponseBody;

public class CheckCodeViewModel extends BaseViewModel {

    private RxFragment fragment;
    private Context context;
    private BehaviorSubject<Integer> result = BehaviorSubject.create();

    public CheckCodeViewModel(RxFragment fragment) {
        this.fragment = fragment;
        context = this.fragment.getActivity();
    }

    public BehaviorSubject<Integer> getResult() {
        return result;
    }

    /**
     * Uses createApi with true, runs on the IO scheduler and delivers on the main thread, ending
     * on fragment destroy.
     */
    public void sendRequest(){
        ApiFactory api = new ApiFactory();
        addDisposable(api.createApi(context, true)
                .forgotPin()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(response -> result.onNext(toStatusCode(response)),
                        throwable -> result.onNext(-1))
        );
    }

    /**
     * OkHttp reports -1 for an unknown length, which also falls under the at-most-two rule and
     * yields 1.
     */
    private Integer toStatusCode(ResponseBody in){
        return in.contentLength() <= 2 ? 1 : 0;
    }
}
