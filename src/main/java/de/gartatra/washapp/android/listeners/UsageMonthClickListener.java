/*
 * Queries the stored usages whose year and month both equal the clicked row's, then replaces the
 * current fragment with a MyUsagesDetailFragment built from that list, month and year.
 */
package de.gartatra.washapp.android.listeners;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.adapter.UsageMonthAdapter;
import de.gartatra.washapp.android.adapter.UsageMonthItem;
import de.gartatra.washapp.android.fragments.MyUsagesDetailFragment;
import de.gartatra.washapp.android.models.Usage;
import de.gartatra.washapp.android.models.UsageDao;

import java.util.List;

/**
 * Opens the detail list of a clicked month row with that month's usages from the database.
 */
public class UsageMonthClickListener implements UsageMonthAdapter.OnMonthClickListener {

    @Override
    public void onUsageClicked(RxAppCompatActivity activity, UsageMonthItem usageMonthItem) {
        // The greenDAO session is reached through the application object of the activity passed
        // in.
        WashAppApplication washApp = (WashAppApplication) activity.getApplication();
        // The two where conditions are joined with AND; the query runs synchronously on the
        // calling thread and returns a possibly empty list.
        List<Usage> usages = washApp.getDaoSession().getUsageDao().queryBuilder()
                .where(UsageDao.Properties.Year.eq(usageMonthItem.getYear()),
                        UsageDao.Properties.Month.eq(usageMonthItem.getMonth()))
                .list();

        washApp.replaceFragment(activity,
                MyUsagesDetailFragment.newInstance(usages, usageMonthItem.getMonth(), usageMonthItem.getYear()),
                MyUsagesDetailFragment.TAG_FRAGMENT,
                true);
    }
}
