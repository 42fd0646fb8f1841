/*
 * An integer filter slider over a min to max range that saves its position in the default shared
 * preferences and publishes the selected value through a BehaviorSubject. Progress is stored as an
 * offset from the minimum: setRange sets the bar's max to max minus min, and getSelectedValue adds
 * min back. initialize must be called after construction, because it supplies the preference key
 * and the range and then restores the saved offset. Restoring emits the value, so subscribers see
 * the current selection at once. Drags snap to multiples of five and are saved immediately.
 */
package de.gartatra.washapp.android.Views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.widget.SeekBar;

import de.gartatra.washapp.android.R;

import io.reactivex.subjects.BehaviorSubject;

public class FilterSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private Context context;
    private int minValue;
    private int maxValue;
    private int currentValue;
    private String preferenceKey;
    /**
     * A BehaviorSubject replays its latest value to each new subscriber, so a late subscriber
     * still gets the current selection.
     */
    private BehaviorSubject<Integer> behaviorSubject = BehaviorSubject.create();

    public FilterSeekBar(Context context) {
        super(context);
        init(context);
    }

    public FilterSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FilterSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOnSeekBarChangeListener(this);
        initDrawables();
    }

    public void initialize(String preferenceKey, int minimum, int maximum) {
        this.preferenceKey = preferenceKey;
        setRange(minimum, maximum);
        restoreValue();
    }

    public void setRange(int minValue, int maxValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        // Example: a range of 10 to 60 gives the bar a max of 50, and a progress of 25 means a
        // selected value of 35.
        setMax(this.maxValue - this.minValue);
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public int getSelectedValue() {
        return currentValue + this.minValue;
    }

    public int getValue() {
        return currentValue;
    }

    public void setValue(int value) {
        currentValue = value;
        setProgress(value);
    }

    private void restoreValue() {
        // The stored number is the offset, not the selected value; a missing key yields 0, which
        // selects the minimum.
        currentValue = PreferenceManager.getDefaultSharedPreferences(context).getInt(preferenceKey, 0);
        setValue(currentValue);
        behaviorSubject.onNext(getSelectedValue());
    }

    private void initDrawables() {
        Drawable progress = ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_progress, null);
        setProgressDrawable(progress);

        Drawable thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.seekbar_thumb, null);
        setThumb(thumb);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Snap to grid
        int grid = 5;
        // progress / grid is integer division, so the value is truncated before Math.round sees
        // it: 23 becomes 4 and then 20, 24 also becomes 20, and 25 stays 25.
        int newProgress = Math.round(progress / grid) * grid;

        // When the snapped value differs, setProgress re-enters this callback with fromUser false
        // and the same snapped value. Subscribers can therefore receive that value twice.
        setProgress(newProgress);
        currentValue = newProgress;

        // Only changes made by the user are written, so restoring from preferences and the snap
        // re-entry never write back.
        if (fromUser) {
            // Persist
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(preferenceKey, currentValue).commit();
        }
        behaviorSubject.onNext(getSelectedValue());
    }

    public BehaviorSubject<Integer> getBehaviorSubject() {
        return behaviorSubject;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }
}
