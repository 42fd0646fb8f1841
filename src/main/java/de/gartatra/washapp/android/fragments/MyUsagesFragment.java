/*
 * Shows usage grouped by year and month with a grand total. A UsageViewModel loads the usages and
 * emits a list; setData keeps it and, when it is non-empty, loadYearMonthList queries the local
 * USAGE table for per-month sums. It rebuilds the item list that the adapter holds by reference,
 * inserting a header item at each new year. The progress dialog opened in onCreateView is hidden
 * once a list arrives.
 */
package de.gartatra.washapp.android.fragments;

import android.app.ProgressDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.Views.EmptyRecyclerView;
import de.gartatra.washapp.android.Views.LineDividerDecoration;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.adapter.UsageMonthAdapter;
import de.gartatra.washapp.android.adapter.UsageMonthItem;
import de.gartatra.washapp.android.listeners.UsageMonthClickListener;
import de.gartatra.washapp.android.models.Usage;
import de.gartatra.washapp.android.viewmodels.UsageViewModel;


import java.util.ArrayList;
import java.util.Locale;

public class MyUsagesFragment extends RxFragment {

    public static final String TAG_FRAGMENT = "MYUSAGES";

    private UsageViewModel mMyUsagesViewModel;
    private RxAppCompatActivity mContext;

    private ProgressDialog mProgressDialog;
    private TextView mTvSavings;
    private EmptyRecyclerView mRvYearMonth;
    private WashAppApplication mWashApp;

    /**
     * The adapter is given this same list object, so setData changes it in place and only notifies
     * the adapter instead of creating a new one.
     */
    private ArrayList<UsageMonthItem> mYearMonthList = new ArrayList<>();
    private ArrayList<Usage> mUsageList = new ArrayList<Usage>();

    public static MyUsagesFragment newInstance() {
        return new MyUsagesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = (RxAppCompatActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_myusages_list, container, false);
        mWashApp = ((WashAppApplication) mContext.getApplication());
        mWashApp.setActionBarSubtitle(mContext, getString(R.string.my_usage));

        mMyUsagesViewModel = new UsageViewModel(this);
        mMyUsagesViewModel.loadUsages();
        mProgressDialog = mWashApp.showProgressDialog(mContext);
        mProgressDialog.show();

        mMyUsagesViewModel.getUsages().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe((list) -> {
            setData(list);
        });

        mTvSavings = (TextView) view.findViewById(R.id.tvSavings);
        mRvYearMonth = (EmptyRecyclerView) view.findViewById(R.id.recyclerView);
        mRvYearMonth.setLayoutManager(new LinearLayoutManager(mContext));
        mRvYearMonth.setEmptyView(view.findViewById(R.id.emptyView));
        mRvYearMonth.setAdapter(new UsageMonthAdapter(mContext, mYearMonthList, new UsageMonthClickListener()));
        mRvYearMonth.addItemDecoration(new LineDividerDecoration(mContext));


        return view;
    }

    @Override
    public void onPause() {
        mMyUsagesViewModel.reset();
        super.onPause();
    }

    private void setData(ArrayList<Usage> u) {

        mUsageList.clear();
        mYearMonthList.clear();
        // An empty result skips the query, so the cleared list stays empty and the savings text is
        // not updated.
        if (u.size() > 0) {
            mUsageList.addAll(u);
            loadYearMonthList();
        }

        mRvYearMonth.getAdapter().notifyDataSetChanged();
        mProgressDialog.hide();
    }

    private void loadYearMonthList() {

        // Columns by index: 0 the server id, 1 the month's summed discount price, 2 the year, 3
        // the month, 4 the summed catalog price; rows come newest first.
        Cursor c = mWashApp.getDatabase().rawQuery(
                "SELECT T.'ID_SERVER', SUM(T.'DISCOUNT_PRICE'), T.'YEAR', T.'MONTH', SUM(T.'CATALOG_PRICE') FROM " +
                        "USAGE T WHERE 1 GROUP BY YEAR,MONTH ORDER BY T.'YEAR' DESC,T.'MONTH' DESC", null);

        if (c != null) {
            c.moveToFirst();
            int year = 0;
            Double totalSavings = 0.0;

            // Rows for months 3 and 1 of one year and month 12 of the year before give header,
            // month 3, month 1, header, month 12, because year starts at 0 and changes only when
            // the cursor's year differs.
            do {
                // a header row is added whenever the year changes
                if(year != c.getInt(2)) {

                    year = c.getInt(2);
                    mYearMonthList.add(new UsageMonthItem(year, -1, "", "",true));
                }

                Double monthSavings = c.getDouble(1);
                totalSavings += monthSavings;

                // The month number is 1-based, so month 3 reads entry 2 of the month names.
                String month = getResources().getStringArray(R.array.month)[c.getInt(3) - 1];
                mYearMonthList.add(new UsageMonthItem(year, c.getInt(3), month,
                        String.format(Locale.getDefault(), "%.2f", monthSavings) + " \u20ac",false));

            } while(c.moveToNext()) ;

            // The grand total is the sum of the monthly sums, that is, the discount prices of
            // every usage row, formatted to two decimals.
            String text = mContext.getResources().getString(R.string.total_savings) + ": " + String.format(Locale.getDefault(), "%.2f", totalSavings) + " \u20ac";
            mTvSavings.setText(text);

            c.close();
        }
    }
}
