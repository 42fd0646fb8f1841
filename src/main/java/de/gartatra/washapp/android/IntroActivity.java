/*
 * Shows the app introduction as a sequence of layouts in a flipper with page indicators, and lets
 * the user leave early through a skip label. On create it stores CURRENT_VERSION as the last intro
 * version shown, hides the action bar and inflates every step. Between resume and pause it listens
 * on the EventBus for LastPageReachedEvent. That event turns the skip label into "ready" and
 * records that every page was seen. Skipping restores the action bar before finishing.
 */
package de.gartatra.washapp.android;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import de.gartatra.washapp.android.Views.IndicatorViewFlipper;
import de.gartatra.washapp.android.events.LastPageReachedEvent;
import de.gartatra.washapp.android.listeners.ViewFlipperTouchListener;
import de.gartatra.washapp.android.models.UserSettings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class IntroActivity extends RxAppCompatActivity {
    /**
     * MainActivity compares this value with the stored intro version. Raising it shows the intro
     * again to users who last saw an older version.
     */
    public static final int CURRENT_VERSION = 1;
    private WashAppApplication mWashApp;
    private IndicatorViewFlipper mViewFlipper;
    private TextView mTvSkip;
    /**
     * Becomes true once the last page has been reached. A configuration change reads it to set the
     * ready label again.
     */
    private Boolean mEverythingShown = false;

    /**
     * The array order is the page order. loadLayouts restores the current page by its index in
     * this order.
     */
    private int[] mIntroSteps = new int[]{R.layout.intro_step_1, R.layout.intro_step_2, R.layout.intro_step_5, R.layout.intro_step_4, R.layout.intro_step_3};

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        mWashApp = (WashAppApplication) getApplication();

        // The version is saved as soon as the activity is created, not when it finishes, so
        // skipping or leaving early still counts as having seen the intro.
        mWashApp.getUserSettings().save(UserSettings.KEY_LAST_INTRO_VERSION, CURRENT_VERSION);

        mViewFlipper = (IndicatorViewFlipper) findViewById(R.id.viewFlipper);
        mTvSkip = (TextView) findViewById(R.id.tv_skip);

        loadLayouts();

        mViewFlipper.setOnTouchListener(new ViewFlipperTouchListener(this, mViewFlipper));
        mTvSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mWashApp.setActionBarVisible(IntroActivity.this, true);
                finish();
            }
        });

        // The action bar stays hidden until the skip label is clicked, which shows it again before
        // finishing.
        mWashApp.setActionBarVisible(this, false);

    }

    @Override
    public void onResume() {
        super.onResume();

        // EventBus throws when the same subscriber is registered twice, so registration is checked
        // first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPause() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        super.onPause();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mEverythingShown) {
            mTvSkip.setText(R.string.ready);
        }

        loadLayouts();
    }

    private void loadLayouts() {
        // The index must be read before removeAllViews. Re-adding the same number of pages and
        // then selecting that index keeps the user on the same page: with index 2, the third page
        // is shown again after re-inflation.
        int displayedView = mViewFlipper.getDisplayedChild();

        mViewFlipper.removeAllViews();

        for (int i = 0; i < mIntroSteps.length; i++) {
            // Each step is inflated without a parent and then added at position i, so child
            // positions match the array indexes.
            View view = LayoutInflater.from(this).inflate(mIntroSteps[i], null, false);
            mViewFlipper.addView(view, i);
        }

        mViewFlipper.setDisplayedChild(displayedView);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(LastPageReachedEvent lastPageReachedEvent) {
        mTvSkip.setText(R.string.ready);
        mEverythingShown = true;
    }
}
