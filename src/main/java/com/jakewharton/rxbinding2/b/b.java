package com.jakewharton.rxbinding2.b;

import android.view.View;
import android.widget.RadioGroup;

import com.jakewharton.rxbinding2.InitialValueObservable;
import com.jakewharton.rxbinding2.internal.Preconditions;

import io.reactivex.Observer;
import io.reactivex.android.MainThreadDisposable;

/**
 * Emits the checked radio button id. The id is View.NO_ID when no button is checked.
 */
final class b extends InitialValueObservable {
    private final RadioGroup a_3;

    b(RadioGroup view) {
        this.a_3 = view;
    }

    @Override protected void subscribeListener(Observer observer) {
        if (!Preconditions.checkMainThread(observer)) {
            return;
        }

        final a listener = new a(a_3, observer);
        // Replaces any checked-change listener already set on the group.
        a_3.setOnCheckedChangeListener(listener);
        observer.onSubscribe(listener);
    }

    protected Integer b() {
        return a_3.getCheckedRadioButtonId();
    }

    @Override
    protected Object getInitialValue() {
        return b();
    }

    static final class a extends MainThreadDisposable implements RadioGroup.OnCheckedChangeListener {
        private final RadioGroup a;
        private final Observer<? super Integer> b;
        /**
         * Holds the last id emitted by this subscription. Because it starts at NO_ID, clearing the
         * selection before any other id has been emitted produces nothing.
         */
        private int c = View.NO_ID;

        a(RadioGroup view, Observer<? super Integer> observer) {
            this.a = view;
            this.b = observer;
        }

        @Override public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Repeats of the last id are dropped. For example, 3, 3, 5 yields 3 and then 5.
            if (!isDisposed() && checkedId != c) {
                c = checkedId;
                b.onNext(checkedId);
            }
        }

        @Override protected void onDispose() {
            a.setOnCheckedChangeListener(null);
        }
    }
}
