/*
 * Lists the usages of one month, given by the caller together with that month and year, and shows
 * their summed discount price below the list. newInstance sets these values on fields and
 * onSaveInstanceState writes them to the bundle, so onCreate can restore them when the system
 * recreates the fragment without the factory. onCreateView then reads the fields to build the
 * subtitle, the recycler view and the total.
 */
package de.gartatra.washapp.android.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.Views.EmptyRecyclerView;
import de.gartatra.washapp.android.Views.LineDividerDecoration;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.adapter.MyUsagesDetailAdapter;
import de.gartatra.washapp.android.models.Usage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MyUsagesDetailFragment extends RxFragment {

    public static final String TAG_FRAGMENT = "MYUSAGESDETAIL";
    private WashAppApplication mWashApp;
    private RxAppCompatActivity mContext;
    /**
     * Starts empty rather than null so newInstance can copy into it; it is saved with
     * putSerializable, so each Usage must be serializable at runtime.
     */
    private ArrayList<Usage> mMonthlyUsageList = new ArrayList<>();

    /**
     * The month is 1-based: onCreateView subtracts one to index the month name array, so month 3
     * reads entry 2 and month 0 would throw.
     */
    private int mMonth;
    private int mYear;

    private EmptyRecyclerView mRvMonthDetails;
    private TextView mTvSavings;

    public static MyUsagesDetailFragment newInstance(List<Usage> list, int month, int year) {

        MyUsagesDetailFragment fragment = new MyUsagesDetailFragment();
        fragment.mMonthlyUsageList.addAll(list);
        fragment.mMonth = month;
        fragment.mYear = year;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {

            mMonth = savedInstanceState.getInt("month");
            mYear = savedInstanceState.getInt("year");
            mMonthlyUsageList = (ArrayList<Usage>) savedInstanceState.getSerializable("monthlyUsageList");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_myusages_list, container, false);
        mContext = (RxAppCompatActivity)getActivity();
        mWashApp = ((WashAppApplication)mContext.getApplication());

        String month_year = getResources().getStringArray(R.array.month)[mMonth -1] + " " + String.valueOf(mYear);
        mWashApp.setActionBarSubtitle(mContext, month_year);

        mRvMonthDetails = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        mRvMonthDetails.setLayoutManager(new LinearLayoutManager(mContext));
        mRvMonthDetails.setEmptyView(view.findViewById(R.id.emptyView));
        mRvMonthDetails.setAdapter(new MyUsagesDetailAdapter(mContext, mMonthlyUsageList));
        mRvMonthDetails.addItemDecoration(new LineDividerDecoration(mContext));

        Double savings = calculateSavings();
        mTvSavings = (TextView) view.findViewById(R.id.tvSavings);
        // Formats with the default locale, so a sum of 12.5 reads 12.50 or 12,50 depending on the
        // device language.
        String text = mContext.getResources().getString(R.string.total_savings) + ": \u20ac " + String.format(Locale.getDefault(), "%.2f", savings);
        mTvSavings.setText(text);

        return view;
    }

    /**
     * Adds up getDiscountPrice over the month's usages starting at 0.0, so an empty list shows
     * 0.00; e.g. 1.20 and 0.80 give 2.00.
     */
    private Double calculateSavings() {

        Double savings = 0.0;
        for(Usage u: mMonthlyUsageList)
            savings += u.getDiscountPrice();

        return savings;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        outState.putInt("month", mMonth);
        outState.putInt("year", mYear);
        outState.putSerializable("monthlyUsageList", mMonthlyUsageList);
    }
}
