package com.jakewharton.rxbinding2.b;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.jakewharton.rxbinding2.InitialValueObservable;

import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

/**
 * Emits the view's text. Subscribers first get getText() as it is when they subscribe.
 */
final class f extends InitialValueObservable {
    private final TextView a;

    f(TextView view) {
        this.a = view;
    }

    @Override protected void subscribeListener(Observer observer) {
        final a listener = new a(a, observer);
        observer.onSubscribe(listener);
        // Uses add rather than set, so other watchers on the view keep working. onDispose removes
        // only this watcher.
        a.addTextChangedListener(listener);
    }

    protected CharSequence b() {
        return a.getText();
    }

    @Override
    protected Object getInitialValue() {
        return b();
    }

    static final class a extends MainThreadDisposable implements TextWatcher {
        private final TextView a;
        private final Observer<? super CharSequence> b;

        a(TextView view, Observer<? super CharSequence> observer) {
            this.a = view;
            this.b = observer;
        }

        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // No op.
        }

        /**
         * Emits from onTextChanged, before afterTextChanged runs, and passes the same sequence
         * object the view supplies.
         */
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (!isDisposed()) {
                b.onNext(s);
            }
        }

        @Override public void afterTextChanged(Editable s) {
        }

        @Override protected void onDispose() {
            a.removeTextChangedListener(this);
        }
    }
}
