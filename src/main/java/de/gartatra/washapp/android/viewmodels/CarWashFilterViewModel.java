package de.gartatra.washapp.android.viewmodels;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.utils.ApiResult;

import io.reactivex.b.d;
import io.reactivex.b.e;
import io.reactivex.e_2;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class CarWashFilterViewModel {
    private e_2<ApiResult<ArrayList<CarWashDetailViewModel>>> filteredResults;
    private e_2<Integer> minFilter0;
    private e_2<Integer> minFilter1;
    private e_2<Integer> minFilter2;
    private e_2<Boolean> dateFilter;
    private e_2<Boolean> flagFilter;
    private RxFragment fragment;
    private io.reactivex.g.a<ApiResult<ArrayList<CarWashDetailViewModel>>> resultSubject;
    private io.reactivex.g.a<Boolean> filteredSubject;
    private Boolean lastFiltered;

    public CarWashFilterViewModel(RxFragment fragment, ArrayList<e_2<Integer>> filters, ArrayList<e_2<Boolean>> filterFlags, io.reactivex.g.a<ApiResult<ArrayList<CarWashDetailViewModel>>> filteredResults) {
        this.lastFiltered = null;
        this.resultSubject = io.reactivex.g.a.b();
        this.filteredSubject = io.reactivex.g.a.b();
        this.fragment = fragment;

        // Each input is observed on the main thread and bound to the fragment's lifecycle before
        // the streams are combined. The identity maps change no values.
        this.filteredResults = filteredResults
            .a(io.reactivex.a.b.a.a())
            .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .a((e<ApiResult<ArrayList<CarWashDetailViewModel>>, ApiResult<ArrayList<CarWashDetailViewModel>>>) r -> {return r;});

        this.minFilter0 = filters.get(0)
            .a(io.reactivex.a.b.a.a())
            .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .a((e<Integer, Integer>) f -> {return f;});

        this.minFilter1 = filters.get(1)
            .a(io.reactivex.a.b.a.a())
            .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .a((e<Integer, Integer>) f -> {return f;});

        this.minFilter2 = filters.get(2)
            .a(io.reactivex.a.b.a.a())
            .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .a((e<Integer, Integer>) f -> {return f;});

        this.flagFilter = filterFlags.get(0)
            .a(io.reactivex.a.b.a.a())
            .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .a((e<Boolean, Boolean>) f -> {return f;});

        this.dateFilter = filterFlags.get(1)
            .a(io.reactivex.a.b.a.a())
            .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .a((e<Boolean, Boolean>) flag -> {return flag;});

        // combineLatest waits until all six inputs have emitted. Bursts of filter changes are then
        // throttled to one result per 300 ms.
        e_2.a(
            this.filteredResults,
            this.minFilter0,
            this.minFilter1,
            this.minFilter2,
            this.flagFilter,
            this.dateFilter,
            this::filterCarWashes
        )
            .b(300, TimeUnit.MILLISECONDS)
            .a((d<Throwable>) t -> handleError(t))
            .a(io.reactivex.a.b.a.a())
            .a(fragment.bindUntilEvent(FragmentEvent.DESTROY))
            .b((d<ApiResult<ArrayList<CarWashDetailViewModel>>>) carWashes -> {
                resultSubject.a_(carWashes);
            })
        ;
    }

    /**
     * A limit of 0 on a car wash means it has no limit for that filter, so it always passes. A
     * false flag or date filter lets every car wash through.
     */
    public ApiResult<ArrayList<CarWashDetailViewModel>> filterCarWashes(ApiResult<ArrayList<CarWashDetailViewModel>> carWashes, int minFilter0, int minFilter1, int minFilter2, boolean filterFlag, boolean filterDate) {
        ArrayList<CarWashDetailViewModel> result = new ArrayList<>();
        Date date = new Date();

        // An empty or failed source returns an empty result and leaves the filtered state
        // unchanged.
        if(carWashes.hasNoData()) {
            return new ApiResult<>(null);
        }

        for(CarWashDetailViewModel carWash : carWashes.getData()) {
            if(
                (filterDate && carWash.getStatusAt(date) == 1 || !filterDate)
                    &&
                    (filterFlag && carWash.isFlagged() || !filterFlag)
                    &&
                    (minFilter0 <= carWash.getFirstLimit() || carWash.getFirstLimit() == 0)
                    &&
                    (minFilter1 <= carWash.getSecondLimit() || carWash.getSecondLimit() == 0)
                    &&
                    (minFilter2 <= carWash.getThirdLimit() || carWash.getThirdLimit() == 0)
            ) {
                result.add(carWash);
            }
        }

        // The filtered state counts as "filtered" whenever at least one car wash was excluded.
        Boolean filtered = carWashes.getData().size() == result.size() ? false : true;

        // The filtered state is sent only when it changes, starting with the first run. Boxed
        // Booleans are compared with !=, which holds because Boolean.valueOf, used by autoboxing,
        // returns the shared TRUE and FALSE instances.
        if(lastFiltered == null || lastFiltered != filtered) {
            lastFiltered = filtered;
            filteredSubject.a_(filtered);
        }

        return new ApiResult<ArrayList<CarWashDetailViewModel>>(result);
    }

    private void handleError(Throwable t) {
        return;
    }

    public io.reactivex.g.a<ApiResult<ArrayList<CarWashDetailViewModel>>> getResults() {
        return this.resultSubject;
    }

    /**
     * Despite its name, this returns the filtered-state subject.
     */
    public io.reactivex.g.a<Boolean> getLoading() {
        return this.filteredSubject;
    }
}
