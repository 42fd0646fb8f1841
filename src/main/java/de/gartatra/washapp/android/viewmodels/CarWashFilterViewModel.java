/*
 * Filters a stream of car-wash results by three minimum vehicle sizes and two on/off flags, and
 * republishes the filtered list on a BehaviorSubject. Each of the six inputs is moved to the main
 * thread and bound to the fragment until DESTROY. combineLatest then calls filterCarWashes
 * whenever any input emits, but only once all six have emitted at least once, and debounces the
 * output by 300 ms. Each pass also records whether anything was removed and pushes that flag on a
 * second subject only when it changes. Subscribers of getResults and getFilterActive get the
 * latest value at once.
 */
package de.gartatra.washapp.android.viewmodels;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.utils.ApiResult;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CarWashFilterViewModel {
    private Observable<ApiResult<ArrayList<CarWashDetailViewModel>>> filteredResults;
    private Observable<Integer> minTyreWidth;
    private Observable<Integer> minCarHeight;
    private Observable<Integer> minCarWidth;
    private Observable<Boolean> dateFilter;
    private Observable<Boolean> favoriteFilter;
    private RxFragment fragment;
    private BehaviorSubject<ApiResult<ArrayList<CarWashDetailViewModel>>> resultSubject;
    private BehaviorSubject<Boolean> filteredSubject;
    /**
     * Last value pushed on filteredSubject; it is null until the first pass with data, so that
     * pass always emits.
     */
    private Boolean lastFiltered;

    public CarWashFilterViewModel(RxFragment fragment, ArrayList<Observable<Integer>> filters, ArrayList<Observable<Boolean>> filterFlags, BehaviorSubject<ApiResult<ArrayList<CarWashDetailViewModel>>> filteredResults) {
        this.lastFiltered = null;
        this.resultSubject = BehaviorSubject.create();
        this.filteredSubject = BehaviorSubject.create();
        this.fragment = fragment;

        this.filteredResults = filteredResults
            .observeOn(AndroidSchedulers.mainThread())
            .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .map(r -> {return r;});

        // Filters are read by position: 0 tyre width, 1 car height, 2 car width; a list with fewer
        // than three entries throws here.
        this.minTyreWidth = filters.get(0)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .map(f -> {return f;});

        this.minCarHeight = filters.get(1)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .map(f -> {return f;});

        this.minCarWidth = filters.get(2)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .map(f -> {return f;});

        // Flags are read by position: 0 favourites only, 1 open now; this is the same order that
        // filterCarWashes takes them.
        this.favoriteFilter = filterFlags.get(0)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .map(f -> {return f;});

        this.dateFilter = filterFlags.get(1)
            .observeOn(AndroidSchedulers.mainThread())
            .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .map(flag -> {return flag;});

        // Debounce collapses bursts: three filter changes 100 ms apart give one result, 300 ms
        // after the last change.
        Observable.combineLatest(
            this.filteredResults,
            this.minTyreWidth,
            this.minCarHeight,
            this.minCarWidth,
            this.favoriteFilter,
            this.dateFilter,
            this::filterCarWashes
        )
            .debounce(300, TimeUnit.MILLISECONDS)
            .doOnError(t -> handleError(t))
            .observeOn(AndroidSchedulers.mainThread())
            .compose(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .subscribe(carWashes -> {
                resultSubject.onNext(carWashes);
            })
        ;
    }

    /**
     * Keeps a car wash only if every enabled condition holds. A size limit of 0 on the car wash
     * means no limit, so a minimum height of 210 passes a wash with max height 0 or 220, but not
     * one with 200. Opening status is checked against one Date taken at the start of the call.
     */
    public ApiResult<ArrayList<CarWashDetailViewModel>> filterCarWashes(ApiResult<ArrayList<CarWashDetailViewModel>> carWashes, int minTyreWidth, int minCarHeight, int minCarWidth, boolean filterFavorite, boolean filterDate) {
        ArrayList<CarWashDetailViewModel> result = new ArrayList<>();
        Date date = new Date();

        // With no data the result carries null and the filter-active flag is left untouched.
        if(carWashes.hasNoData()) {
            return new ApiResult<>(null);
        }

        for(CarWashDetailViewModel carWash : carWashes.getData()) {
            // Each clause reads "flag off, or condition met"; && binds tighter than ||, so the
            // first is (filterDate && open) || !filterDate.
            if(
                (filterDate && carWash.getOpeningStatus(date) == CarWashDetailViewModel.STATUS_OPEN || !filterDate)
                    &&
                    (filterFavorite && carWash.isFavorite() || !filterFavorite)
                    &&
                    (minTyreWidth <= carWash.getMaxTyreWidth() || carWash.getMaxTyreWidth() == 0)
                    &&
                    (minCarHeight <= carWash.getMaxHeight() || carWash.getMaxHeight() == 0)
                    &&
                    (minCarWidth <= carWash.getMaxWidth() || carWash.getMaxWidth() == 0)
            ) {
                result.add(carWash);
            }
        }

        // Counts as filtered only when at least one entry was dropped, so a flag that removes
        // nothing reports false.
        Boolean filtered = carWashes.getData().size() == result.size() ? false : true;

        // Emits only on a change, so a run of passes gives false, true, false rather than one
        // value per pass.
        if(lastFiltered == null || lastFiltered != filtered) {
            lastFiltered = filtered;
            filteredSubject.onNext(filtered);
        }

        return new ApiResult<ArrayList<CarWashDetailViewModel>>(result);
    }

    private void handleError(Throwable t) {
        return;
    }

    /**
     * Returns the subject itself, which replays the latest filtered result to each new subscriber.
     */
    public BehaviorSubject<ApiResult<ArrayList<CarWashDetailViewModel>>> getResults() {
        return this.resultSubject;
    }

    public BehaviorSubject<Boolean> getFilterActive() {
        return this.filteredSubject;
    }
}
