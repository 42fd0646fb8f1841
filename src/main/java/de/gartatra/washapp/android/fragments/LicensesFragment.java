/*
 * Displays the licenses layout and, while building its view, sets the action bar title to the
 * imprint header and the subtitle to the licences text through the application object, so the bar
 * reads as a sub-page of the imprint.
 */
package de.gartatra.washapp.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;

public class LicensesFragment  extends RxFragment
{
    public static final String TAG_FRAGMENT = "LICENSES";
    private WashAppApplication mWashApp;

    public static LicensesFragment newInstance() {
        return  new LicensesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_licenses, container, false);

        // The activity is read each time the view is built; the casts require the host to be an
        // RxAppCompatActivity running inside WashAppApplication.
        mWashApp = ((WashAppApplication)getActivity().getApplication());
        mWashApp.setActionBarTitle((RxAppCompatActivity)getActivity() , getString(R.string.imprint_header));
        mWashApp.setActionBarSubtitle((RxAppCompatActivity)getActivity(), getString(R.string.licences));

        return view;
    }
}
