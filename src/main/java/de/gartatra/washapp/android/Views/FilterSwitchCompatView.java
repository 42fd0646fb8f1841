/*
 * A switch that mirrors its checked state in a Boolean field and in a BehaviorSubject, so
 * subscribers get the latest state when they subscribe and every change after that. Each of the
 * three constructors registers the view as its own checked-change listener, so both user taps and
 * setIsActivated pass through onCheckedChanged.
 */
package de.gartatra.washapp.android.Views;

import android.content.Context;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import io.reactivex.subjects.BehaviorSubject;

public class FilterSwitchCompatView extends SwitchCompat implements CompoundButton.OnCheckedChangeListener {

    /**
     * Starts as false, but the subject holds no value until the first checked change or the first
     * call to setIsActivated.
     */
    private Boolean activated = false;
    private BehaviorSubject<Boolean> behaviorSubject = BehaviorSubject.create();

    public FilterSwitchCompatView(Context context) {
        super(context);
        setOnCheckedChangeListener(this);
    }

    public FilterSwitchCompatView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnCheckedChangeListener(this);
    }

    public FilterSwitchCompatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        activated = isChecked;
        behaviorSubject.onNext(isChecked);
    }

    /**
     * The value is emitted before applyChecked runs. If the checked state actually changes,
     * setChecked then calls onCheckedChanged, which emits the same value a second time.
     */
    public void setIsActivated(Boolean activated) {
        this.activated = activated;
        behaviorSubject.onNext(activated);
        applyChecked();
    }

    public Boolean getIsActivated() {
        return activated;
    }

    public BehaviorSubject<Boolean> getBehaviorSubject() {
        return behaviorSubject;
    }

    private void applyChecked() {
        setChecked(activated);
    }

}
