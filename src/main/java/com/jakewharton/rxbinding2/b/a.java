package com.jakewharton.rxbinding2.b;

import android.widget.CompoundButton;

import com.jakewharton.rxbinding2.internal.Preconditions;

import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

/**
 * Emits the button's checked state. Subscribers first get the current state from getInitialValue.
 */
final class a extends com.jakewharton.rxbinding2.InitialValueObservable {
    private final CompoundButton a_3;

    a(CompoundButton view) {
        this.a_3 = view;
    }

    @Override protected void subscribeListener(Observer observer) {
        if (!Preconditions.checkMainThread(observer)) {
            return;
        }

        final a_2 listener = new a_2(a_3, observer);
        observer.onSubscribe(listener);
        // Replaces any checked-change listener already on the button, so a second subscription
        // takes updates away from the first.
        a_3.setOnCheckedChangeListener(listener);
    }

    protected Boolean b() {
        return a_3.isChecked();
    }

    @Override
    protected Object getInitialValue() {
        return b();
    }

    static final class a_2 extends MainThreadDisposable implements CompoundButton.OnCheckedChangeListener {
        private final CompoundButton a;
        private final Observer<? super Boolean> b;

        a_2(CompoundButton view, Observer<? super Boolean> observer) {
            this.a = view;
            this.b = observer;
        }

        @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Every change is emitted, repeats included, until disposed.
            if (!isDisposed()) {
                b.onNext(isChecked);
            }
        }

        /**
         * Clears the listener even if another subscription has since set its own.
         */
        @Override protected void onDispose() {
            a.setOnCheckedChangeListener(null);
        }
    }
}
