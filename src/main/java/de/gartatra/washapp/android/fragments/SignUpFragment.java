/*
 * Shows the account entry screen as two tabs in a ViewPager, sign up first and login second, with
 * a header image that is hidden in landscape. The image's visibility is set from the current
 * configuration when the view is built. It is set again from the new configuration when the
 * fragment receives a configuration change.
 */
package de.gartatra.washapp.android.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.adapter.FragmentViewPagerAdapter;

import java.io.Serializable;

public class SignUpFragment extends RxFragment implements Serializable{

    public static final String TAG_FRAGMENT = "SIGNUP";

    private ImageView mTabImage;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private FragmentViewPagerAdapter mViewPagerAdapter;
    private WashAppApplication mWashApp;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWashApp = (WashAppApplication) getActivity().getApplication();
        mWashApp.setActionBarTitle((RxAppCompatActivity) getActivity(), getString(R.string.menu_account));

        View view = inflater.inflate(R.layout.fragment_sign_up, container, false);
        mTabImage = (ImageView) view.findViewById(R.id.tabImage);
        // Applies the current orientation at creation, because onConfigurationChanged only covers
        // later changes.
        setViewOrientationVisibility(mTabImage, getResources().getConfiguration());
        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);
        mViewPager = (ViewPager) view.findViewById(R.id.viewpager);
        setupViewPager();
        // Normal and selected tab text colors come from resources and must be set before the tabs
        // are built.
        int tabNormalColor = ContextCompat.getColor(getActivity(), R.color.tab_normal_text);
        int tabSelectedColor = ContextCompat.getColor(getActivity(), R.color.tab_selected_text);
        mTabLayout.setTabTextColors(tabNormalColor, tabSelectedColor);
        // Must follow setupViewPager, since the tabs are built from the adapter's pages and
        // titles.
        mTabLayout.setupWithViewPager(mViewPager);
        return view;
    }

    private void setupViewPager() {
        // The child fragment manager is used because the pages are fragments nested inside this
        // one.
        mViewPagerAdapter = new FragmentViewPagerAdapter(getChildFragmentManager());
        // The order of addFragment calls sets the tab order: index 0 is sign up, index 1 is login.
        mViewPagerAdapter.addFragment(RegistrationBasicFragment.newInstance(), getString(R.string.sign_up));
        mViewPagerAdapter.addFragment(LoginFragment.newInstance(), getString(R.string.login));
        mViewPager.setAdapter(mViewPagerAdapter);
    }

    /**
     * Android calls this only when the host activity handles the change itself instead of being
     * recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setViewOrientationVisibility(mTabImage, newConfig);
    }

    private void setViewOrientationVisibility(View view, Configuration configuration) {
        // GONE, not INVISIBLE, so the image frees its space for the tabs in landscape.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            view.setVisibility(View.GONE);
        else
            view.setVisibility(View.VISIBLE);
    }
}
