/*
 * Shows the privacy policy and terms in two tabs and handles the tap on the agree button. A
 * PrivacyAndAgbViewModel receives the button's click stream, and each emission of its agreed
 * stream calls handleResult. Depending on two boolean arguments, handleResult either posts an
 * event for the main screen or pops this fragment and may post an acceptance event. In
 * display-only mode the button reads OK and no event is posted.
 */
package de.gartatra.washapp.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.jakewharton.rxbinding2.view.RxView;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.adapter.PrivacyAndAgbAdapter;
import de.gartatra.washapp.android.events.AgbAcceptedEvent;
import de.gartatra.washapp.android.events.AgbAcceptedFromMainEvent;
import de.gartatra.washapp.android.viewmodels.PrivacyAndAgbViewModel;

import io.reactivex.Observable;

import org.greenrobot.eventbus.EventBus;

public class PrivacyAndAgbFragment extends RxFragment {

    public final static String TAG_FRAGMENT = "PrivacyAndAgb";

    /**
     * Both flags come from the arguments bundle, which the caller must attach after newInstance
     * because newInstance sets none; a missing key yields false.
     */
    private boolean mCheckFromMain;
    private boolean mOnlyDisplay;
    private Observable<Object> mRxBtnAgree;
    private PrivacyAndAgbViewModel mAGBViewModel;

    public static PrivacyAndAgbFragment newInstance() {
        return new PrivacyAndAgbFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // Get some parameters...
        // ...for check mode
        mCheckFromMain = getArguments().getBoolean("checkFromMain", false);

        // ...for display mode
        mOnlyDisplay = getArguments().getBoolean("onlyDisplay", false);

        WashAppApplication wapp = (WashAppApplication) getActivity().getApplication();
        wapp.setActionBarTitle((RxAppCompatActivity) getActivity(), getString(R.string.imprint_header));
        wapp.setActionBarSubtitle((RxAppCompatActivity) getActivity(), getString(R.string.terms_and_privacy_policy));

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_privacy_and_agb, container, false);

        // Setup viewPager to move between Privacy tab and Terms tab
        TabLayout tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.viewpager);
        PrivacyAndAgbAdapter pAdapter = new PrivacyAndAgbAdapter(getChildFragmentManager());
        viewPager.setAdapter(pAdapter);

        // Together with the page-change listener below, this keeps tabs and pager in sync both
        // ways: selecting a tab moves the pager, and swiping selects the tab.
        TabLayout.OnTabSelectedListener otsl = new TabLayout.ViewPagerOnTabSelectedListener(viewPager);
        tabLayout.addOnTabSelectedListener(otsl);

        TabLayout.TabLayoutOnPageChangeListener tlpcl = new TabLayout.TabLayoutOnPageChangeListener(tabLayout);
        viewPager.addOnPageChangeListener(tlpcl);

        // Check the users agreement
        Button btnAgree = (Button) view.findViewById(R.id.btn_agree);

        if (mOnlyDisplay) {
            // In display-only mode the button only closes the screen, so it carries the platform
            // OK label.
            btnAgree.setText(android.R.string.ok);
        }

        // Each new view has a new agree button, so its click stream and view model are built anew.
        mRxBtnAgree = RxView.clicks(btnAgree);

        mAGBViewModel = new PrivacyAndAgbViewModel(this, mRxBtnAgree);

        // The emitted Boolean is ignored; every emission leads to handleResult.
        mAGBViewModel.getAgreed().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe((Boolean c) -> {
            handleResult();
        });

        return view;
    }

    /**
     * Cases: checkFromMain true and onlyDisplay false posts AgbAcceptedFromMainEvent and keeps the
     * fragment; onlyDisplay true pops without an event; checkFromMain false and onlyDisplay false
     * pops, then posts AgbAcceptedEvent.
     */
    private void handleResult() {
        // In check mode: post the event for the main screen.
        // Otherwise: remove this fragment from the back stack.
        if (mCheckFromMain && !mOnlyDisplay) {
            EventBus.getDefault().post(new AgbAcceptedFromMainEvent());

        } else {
            // Remove current fragment (pop it of the stack)
            FragmentManager supMgr = getActivity().getSupportFragmentManager();
            FragmentTransaction ft = supMgr.beginTransaction();

            ft.setCustomAnimations(R.anim.view_transition_in_left, R.anim.view_transition_out_right);

            // popBackStackImmediate runs the pop synchronously, so the fragment is already off the
            // stack when the event below is posted.
            supMgr.popBackStackImmediate();
            ft.commit();

            // Unless only displaying: post the agreement event
            if (!mOnlyDisplay) {
                EventBus.getDefault().post(new AgbAcceptedEvent());
            }
        }
    }
}
