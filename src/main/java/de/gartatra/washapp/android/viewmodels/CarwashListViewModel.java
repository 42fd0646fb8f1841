package de.gartatra.washapp.android.viewmodels;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.helpers.CarWashPriceComparator;
import de.gartatra.washapp.android.models.Carwash;
import de.gartatra.washapp.android.models.CarwashDao;
import de.gartatra.washapp.android.models.DaoSession;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.service.ApiFactory;
import de.gartatra.washapp.android.utils.ApiResult;
import de.gartatra.washapp.android.utils.BaseViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the local car wash database in sync with the backend and emits every stored car wash.
 */
public class CarwashListViewModel extends BaseViewModel {

    /**
     * getCheapestCarwash picks among this many car washes nearest to the user.
     */
    private static final int NEAREST_COUNT = 3;

    private RxAppCompatActivity activity;
    private WashAppApplication application;
    /**
     * No initial value. Each subscriber gets the last emitted list, and late subscribers get it
     * too.
     */
    private BehaviorSubject<ApiResult<ArrayList<CarWashDetailViewModel>>> carwashes = BehaviorSubject.create();

    public CarwashListViewModel(RxAppCompatActivity activity) {
        this.activity = activity;
        this.application = (WashAppApplication) activity.getApplication();
    }

    public BehaviorSubject<ApiResult<ArrayList<CarWashDetailViewModel>>> getCarwashes() {
        return carwashes;
    }

    /**
     * Asks the backend for the changes since the last sync, stores them and emits every stored
     * car wash. Without the backend the stored ones are emitted, or the error result when none
     * are stored.
     */
    public void startUpdates() {
        // Drops a running request first, so an older answer cannot emit after a newer one.
        stopUpdates();
        // 0 when no sync date is stored yet.
        long lastSync = application.getUserSettings().getPreferences().getLong(UserSettings.KEY_LAST_SYNC_DATE, 0);
        // The request runs on the io scheduler. The database work in the callbacks runs on the
        // main thread.
        addDisposable(new ApiFactory().createApi(activity, false)
                .getCarWashList(lastSync)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    DaoSession daoSession = application.getDaoSession();
                    // Must run before deleteCarWashes and saveInDb, because it reads the favourite
                    // flags from the rows still stored.
                    keepFavorites(daoSession, result.getCarWashList());
                    result.deleteCarWashes(daoSession);
                    result.saveInDb(daoSession, application.getUserSettings(), false);
                    // Emits every stored car wash, not only the synced ones.
                    emitStoredCarwashes(false);
                }, throwable -> emitStoredCarwashes(true)));
    }

    public void stopUpdates() {
        reset();
    }

    /**
     * The favourite flag is local: the synced car washes, which replace the stored rows, keep it.
     */
    private void keepFavorites(DaoSession daoSession, List<Carwash> synced) {
        // Matched by server id, which both the stored and the synced car washes carry.
        Set<Integer> favorites = new HashSet<>();
        for (Carwash stored : daoSession.getCarwashDao().queryBuilder().where(CarwashDao.Properties.Favorite.eq(true)).list()) {
            favorites.add(stored.getIdServer());
        }
        for (Carwash carwash : synced) {
            if (favorites.contains(carwash.getIdServer())) {
                carwash.setFavorite(true);
            }
        }
    }

    private void emitStoredCarwashes(boolean backendFailed) {
        ArrayList<CarWashDetailViewModel> list = new ArrayList<>();
        for (Carwash carwash : application.getDaoSession().getCarwashDao().loadAll()) {
            list.add(new CarWashDetailViewModel(activity, carwash));
        }
        // After a successful sync an empty database gives an empty list, so hasNoData() is true
        // and hasError() is false.
        carwashes.onNext(new ApiResult<>(backendFailed && list.isEmpty() ? null : list));
    }

    /**
     * The cheapest of the car washes nearest to the user: the first NEAREST_COUNT in the order of
     * the given comparator, compared by their cheapest wash package. Null for no car wash.
     */
    public CarWashDetailViewModel getCheapestCarwash(ArrayList<CarWashDetailViewModel> list, Comparator<CarWashDetailViewModel> comparator) {
        if (list == null || list.isEmpty())
            return null;
        // A copy, so the caller's list keeps its order.
        List<CarWashDetailViewModel> nearest = new ArrayList<>(list);
        Collections.sort(nearest, comparator);
        // For example, 5 car washes leave the first 3; fewer than 3 leave all of them.
        nearest = nearest.subList(0, Math.min(NEAREST_COUNT, nearest.size()));
        ArrayList<CarWashDetailViewModel> withPrice = new ArrayList<>();
        for (CarWashDetailViewModel carwash : nearest) {
            if (carwash.getWashPackage() != null)
                withPrice.add(carwash);
        }
        // When none of them has a wash package, the nearest one is returned.
        return withPrice.isEmpty() ? nearest.get(0) : Collections.min(withPrice, new CarWashPriceComparator());
    }
}
