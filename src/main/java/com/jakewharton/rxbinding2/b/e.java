package com.jakewharton.rxbinding2.b;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.jakewharton.rxbinding2.InitialValueObservable;
import com.jakewharton.rxbinding2.internal.Preconditions;

public final class e {

    /**
     * Create an observable of character sequences for text changes on {@code view}.
     */
    @NonNull @CheckResult
    public static InitialValueObservable<CharSequence> a(@NonNull TextView view) {
        // A null view is rejected here, before any subscription exists.
        Preconditions.checkNotNull(view, "view == null");
        return new f(view);
    }
}
