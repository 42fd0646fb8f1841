/*
 * Loads the user's usage records from the server, enriches them and keeps a local copy in the
 * database. loadUsages fetches the list and fills in year, month and discount price for each
 * record. It then replaces the stored usages with the fetched ones before emitting the list. When
 * the request fails, it emits the list held in the database instead.
 */
package de.gartatra.washapp.android.viewmodels;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.models.Usage;
import de.gartatra.washapp.android.rest.response.UsageList;
import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class UsageViewModel extends BaseViewModel {

    private RxFragment fragment;
    private RxAppCompatActivity activity;
    private WashAppApplication application;
    private BehaviorSubject<ArrayList<Usage>> usagesResult;

    public UsageViewModel(RxFragment fragment){
        this.fragment = fragment;
        activity = (RxAppCompatActivity)(this.fragment.getActivity());
        application = (WashAppApplication) activity.getApplication();
        usagesResult = BehaviorSubject.create();
    }

    public BehaviorSubject<ArrayList<Usage>> getUsages(){
        return usagesResult;
    }

    public void loadUsages(){
        ApiFactory api = new ApiFactory();
        // createApi is given the activity as context; the request runs on the IO scheduler and
        // results arrive on the main thread.
        addDisposable(api.createApi(activity, true)
                .getUsages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe(result -> {
                    if(result.size() > 0) {
                        computeDiscounts(result);
                        // run() is called directly, so the database work happens synchronously on
                        // the thread that delivers the result.
                        Runnable updateDbRunnable = new Runnable() {
                            @Override
                            public void run() {
                                UsageList usages = new UsageList(application.getDaoSession());
                                usages.addAll(result);
                                // Stored usages are deleted before saving, so the database ends up
                                // holding exactly the fetched list.
                                usages.deleteUsagesInDb();
                                usages.saveInDb();
                            }
                        };
                        updateDbRunnable.run();
                        usagesResult.onNext(result);
                    }
                    else
                        usagesResult.onNext(result);
                }, throwable -> {
                    // Fall back to the usages stored in the database
                    UsageList usages = new UsageList(application.getDaoSession());
                    // The fallback list comes from a fresh UsageList over the application's DAO
                    // session.
                    usagesResult.onNext(usages.getUsageList());
                }));
    }

    private void computeDiscounts(ArrayList<Usage> usages) {
        Calendar cal = Calendar.getInstance();
        for(Usage usage : usages) {
            cal.setTime(new Date(usage.getDate()));
            usage.setYear(cal.get(Calendar.YEAR));
            // Calendar months start at 0, so January is stored as 1.
            usage.setMonth(cal.get(Calendar.MONTH) + 1);
            usage.setDiscountPrice(discountOf(usage));
        }
    }

    private Double discountOf(Usage usage) {
        // The discount is the catalog price minus the final price.
        Double discount = usage.getCatalogPrice() - usage.getFinalPrice();
        // Rounded to two decimals: 3.50 minus 2.999 gives 0.501, rint(50.1) is 50, so the result
        // is 0.5.
        return(Math.rint(discount * 100) / 100);
    }
}
