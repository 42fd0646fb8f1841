package de.gartatra.washapp.android.utils;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Keeps the request subscriptions of a view model, so that its screen can drop them.
 */
public class BaseViewModel {

    /**
     * One container per view model. Subscriptions added after reset are kept again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    protected void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    /**
     * Drops the kept subscriptions. It clears rather than disposes the container, so the view
     * model keeps working and later requests are kept again.
     */
    public void reset() {
        // clear() disposes every kept subscription, so callbacks of requests still running do not
        // fire.
        disposables.clear();
    }
}
