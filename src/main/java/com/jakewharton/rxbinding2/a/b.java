package com.jakewharton.rxbinding2.a;

import android.view.View;

import com.jakewharton.rxbinding2.internal.Notification;
import com.jakewharton.rxbinding2.internal.Preconditions;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

final class b extends Observable<Object> {
    private final View a_3;

    b(View view) {
        this.a_3 = view;
    }

    /**
     * Off the main thread the check ends the subscription here, so no listener is attached.
     */
    @Override protected void subscribeActual(final Observer<? super Object> observer) {
        if (!Preconditions.checkMainThread(observer)) {
            return;
        }

        final a listener = new a(a_3, observer);
        // The disposable is handed over before the listener is attached, so the observer can
        // dispose before any click arrives.
        observer.onSubscribe(listener);
        // Replaces any click listener already set on the view.
        a_3.setOnClickListener(listener);
    }

    static final class a extends MainThreadDisposable implements View.OnClickListener {
        private final View a;
        private final Observer<? super Object> b;

        a(View view, Observer<? super Object> observer) {
            this.a = view;
            this.b = observer;
        }

        @Override public void onClick(View v) {
            if (!isDisposed()) {
                b.onNext(Notification.INSTANCE);
            }
        }

        /**
         * Clears whatever click listener the view holds at this point.
         */
        @Override protected void onDispose() {
            a.setOnClickListener(null);
        }
    }
}
