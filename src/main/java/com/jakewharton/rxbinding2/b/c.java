package com.jakewharton.rxbinding2.b;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.widget.CompoundButton;

import com.jakewharton.rxbinding2.InitialValueObservable;
import com.jakewharton.rxbinding2.internal.Preconditions;

public final class c {

    /**
     * Emits checked-state changes, starting with the current state. A null button is rejected
     * immediately.
     */
    @CheckResult @NonNull
    public static InitialValueObservable<Boolean> a(@NonNull CompoundButton view) {
        Preconditions.checkNotNull(view, "view == null");
        return new a(view);
    }
}
