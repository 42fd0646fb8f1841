/*
 * Shows a five-page tutorial in an IndicatorViewFlipper and moves between pages through a
 * ViewFlipperTouchListener. loadLayouts inflates every page layout again while keeping the page
 * the user is on. It runs when the view is built and on each configuration change, so the pages
 * are inflated under the current configuration.
 */
package de.gartatra.washapp.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.Views.IndicatorViewFlipper;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.listeners.ViewFlipperTouchListener;

public class TutorialFragment extends RxFragment{

    public static final String TAG_FRAGMENT = "TUTORIAL";

    /**
     * The order of these layouts is the page order in the flipper.
     */
    private int[] tutorials = new int[]{
            R.layout.tutorial_step_1,
            R.layout.tutorial_step_2,
            R.layout.tutorial_step_3,
            R.layout.tutorial_step_4,
            R.layout.tutorial_step_5};

    private IndicatorViewFlipper mViewFlipper;

    private WashAppApplication mWashApp;

    public static TutorialFragment newInstance() {
        return new TutorialFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tutorial, container, false);
        mWashApp = (WashAppApplication) getActivity().getApplication();
        mWashApp.setActionBarTitle((RxAppCompatActivity) getActivity(), getString(R.string.menu_tutorial));
        mViewFlipper = (IndicatorViewFlipper) view.findViewById(R.id.viewFlipper);
        loadLayouts();

        // Touches on the flipper go to ViewFlipperTouchListener, which receives the flipper it
        // pages through.
        mViewFlipper.setOnTouchListener(new ViewFlipperTouchListener(getActivity(), mViewFlipper));
        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Inflating the pages again picks up resources for the new configuration, such as
        // landscape layouts.
        loadLayouts();
    }

    private void loadLayouts() {
        // The index is read before removeAllViews clears the children, so the user stays on the
        // same page. When the flipper starts empty it is 0, the first page.
        int displayedChild = mViewFlipper.getDisplayedChild();
        mViewFlipper.removeAllViews();
        for (int i = 0; i < tutorials.length; i++) {
            // With a null root, the layout parameters on each page's root element are not applied.
            View text = LayoutInflater.from(getActivity()).inflate(tutorials[i], null);
            mViewFlipper.addView(text, i);
        }
        mViewFlipper.setDisplayedChild(displayedChild);
    }
}
