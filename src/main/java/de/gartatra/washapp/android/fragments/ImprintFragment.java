/*
 * Shows the imprint screen: it sets the action bar title to the imprint menu text with an empty
 * subtitle, then wires two buttons that hand navigation to the application object. One button
 * opens the licenses screen. The other opens the privacy and terms screen with an argument marking
 * it display only. Both go through replaceFragment with the host activity, which onCreateView
 * stores before any click can happen.
 */
package de.gartatra.washapp.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;

public class ImprintFragment  extends RxFragment
{
    public static final String TAG_FRAGMENT = "IMPRINT";

    private WashAppApplication mWashApp;
    private RxAppCompatActivity mContext;

    private Button mLicenses;
    private Button mTerms;

    public static ImprintFragment newInstance() {
        return  new ImprintFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_imprint, container, false);
        // The host activity must be an RxAppCompatActivity and its application a
        // WashAppApplication, or these casts throw ClassCastException; the click handlers below
        // reuse both fields.
        mContext = ((RxAppCompatActivity)getActivity());
        mWashApp = ((WashAppApplication)mContext.getApplication());
        mWashApp.setActionBarTitle(mContext, getString(R.string.menu_imprint));
        mWashApp.setActionBarSubtitle(mContext, "");

        mLicenses = (Button) view.findViewById(R.id.btn_licenses);
        mLicenses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mWashApp.replaceFragment(mContext, LicensesFragment.newInstance(), LicensesFragment.TAG_FRAGMENT, true);
            }
        });
        mTerms = (Button) view.findViewById(R.id.btn_terms);
        mTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle b = new Bundle();
                // The onlyDisplay flag goes in as a fragment argument rather than a field, so the
                // framework keeps it if the terms fragment is recreated.
                b.putBoolean("onlyDisplay", true);
                PrivacyAndAgbFragment fragment = PrivacyAndAgbFragment.newInstance();
                fragment.setArguments(b);
                mWashApp.replaceFragment(mContext, fragment, "AGB", true);
            }
        });

        return view;
    }
}
