package com.jakewharton.rxbinding2.b;

import android.support.annotation.CheckResult;
import android.support.annotation.NonNull;
import android.widget.RadioGroup;

import com.jakewharton.rxbinding2.InitialValueObservable;
import com.jakewharton.rxbinding2.internal.Preconditions;

public final class d {

    /**
     * Emits checked ids, starting with the current one. A null group is rejected immediately.
     */
    @CheckResult @NonNull
    public static InitialValueObservable<Integer> a(@NonNull RadioGroup view) {
        Preconditions.checkNotNull(view, "view == null");
        return new b(view);
    }
}
