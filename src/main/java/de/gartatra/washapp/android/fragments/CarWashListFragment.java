/*
 * Sets the action bar title and fills a vertical RecyclerView with dividers through
 * CarWashListAdapter, which receives the filter view model held by the application object, the
 * activity and this fragment.
 */
package de.gartatra.washapp.android.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.Views.LineDividerDecoration;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.adapter.CarWashListAdapter;

/**
 * Lists the car washes that pass the map's current filter; a row opens its details.
 */
public class CarWashListFragment extends RxFragment {

    public static final String TAG_FRAGMENT = "CARWASHLIST";

    public static CarWashListFragment newInstance() {
        return new CarWashListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RxAppCompatActivity oContext = (RxAppCompatActivity) getActivity();
        WashAppApplication oWashApp = (WashAppApplication) oContext.getApplication();
        // Runs on every view creation, so returning to this fragment sets the title again.
        oWashApp.setActionBarTitle(oContext, getString(R.string.menu_carwashes));

        View view = inflater.inflate(R.layout.fragment_carwash_list, container, false);
        RecyclerView rvCarwashes = (RecyclerView) view.findViewById(R.id.rv_carwash_list);
        // A LinearLayoutManager given only a context lays rows out vertically.
        rvCarwashes.setLayoutManager(new LinearLayoutManager(oContext));
        rvCarwashes.addItemDecoration(new LineDividerDecoration(oContext));
        // The filter view model comes from the application object, not from this fragment, so its
        // state outlives this view.
        rvCarwashes.setAdapter(new CarWashListAdapter(oWashApp.getCarwashFilterViewModel(), oContext, this));
        return view;
    }
}
