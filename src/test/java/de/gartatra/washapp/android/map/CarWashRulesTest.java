/*
 * Checks three rules of the car wash list under Robolectric: which view models filterCarWashes
 * keeps for given vehicle sizes and the favourites and open-now switches, what getOpeningStatus
 * answers at fixed minutes of March 2025, and how the name, nearness and price comparators order
 * view models. Each test builds Carwash records with the static helpers at the bottom, wraps each
 * in a CarWashDetailViewModel bound to the application, and asserts on the result. The nearness
 * assertions depend on order: the ones before the location is published to the application's
 * subject expect a tie, the ones after expect a ranking.
 */
package de.gartatra.washapp.android.map;

import android.location.Location;
import android.location.LocationManager;

import com.trello.rxlifecycle2.components.support.RxFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import de.gartatra.washapp.android.TestDevice;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.helpers.CarWashPriceComparator;
import de.gartatra.washapp.android.helpers.CarWashSortComparator;
import de.gartatra.washapp.android.models.Carwash;
import de.gartatra.washapp.android.models.WashPackage;
import de.gartatra.washapp.android.utils.ApiResult;
import de.gartatra.washapp.android.viewmodels.CarWashDetailViewModel;
import de.gartatra.washapp.android.viewmodels.CarWashFilterViewModel;

import io.reactivex.Observable;
import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.BehaviorSubject;

import static de.gartatra.washapp.android.viewmodels.CarWashDetailViewModel.STATUS_CLOSED;
import static de.gartatra.washapp.android.viewmodels.CarWashDetailViewModel.STATUS_OPEN;
import static org.junit.Assert.*;

/**
 * The rules the car wash map rests on: the filter, the open state at given times, the sort.
 */
@RunWith(RobolectricTestRunner.class)
public class CarWashRulesTest {

    /**
     * Every view model is built on this application, and the nearness test publishes its user
     * location through it.
     */
    private WashAppApplication app;

    @Before
    public void setUp() {
        TestDevice.prepare();
        app = (WashAppApplication) RuntimeEnvironment.getApplication();
    }

    /**
     * The user's value passes up to a car wash's limit (0 = none); favourites only and open now
     * keep those; the filtered state is reported when it changes; no car washes give the error.
     */
    @Test
    public void filterByLimitsFavouritesAndOpenNow() {
        Carwash limited = carwash("Limited", 285, 210, 230);
        // Open all day on every type of day, so the open-now case below does not depend on when
        // the test runs.
        hours(limited, "00:00", "24:00", "00:00", "24:00", "00:00", "24:00");
        Carwash favourite = carwash("Favourite", 0, 0, 0); // no limits, never open
        favourite.setFavorite(true);
        CarWashDetailViewModel a = model(limited);
        CarWashDetailViewModel b = model(favourite);
        // The size and switch streams passed here never emit, so the filter's output comes only
        // from the direct filterCarWashes calls.
        CarWashFilterViewModel filter = new CarWashFilterViewModel(new RxFragment() { },
                new ArrayList<>(Arrays.asList(Observable.<Integer>never(), Observable.<Integer>never(), Observable.<Integer>never())),
                new ArrayList<>(Arrays.asList(Observable.<Boolean>never(), Observable.<Boolean>never())), BehaviorSubject.create());
        TestObserver<Boolean> filtered = filter.getFilterActive().test();
        ApiResult<ArrayList<CarWashDetailViewModel>> both = new ApiResult<>(new ArrayList<>(Arrays.asList(a, b)));

        // Values equal to each limit still pass, so limits are inclusive: 285 against a 285 tyre
        // width keeps Limited.
        assertEquals(Arrays.asList(a, b), filter.filterCarWashes(both, 285, 210, 230, false, false).getData());
        // Each of the next three calls raises one value just past one limit (290 > 285 tyre width,
        // 215 > 210 height, 235 > 230 width), dropping Limited while Favourite, with all limits 0,
        // stays.
        assertEquals(Arrays.asList(b), filter.filterCarWashes(both, 290, 100, 100, false, false).getData());
        assertEquals(Arrays.asList(b), filter.filterCarWashes(both, 50, 215, 100, false, false).getData());
        assertEquals(Arrays.asList(b), filter.filterCarWashes(both, 50, 100, 235, false, false).getData());
        assertEquals(Arrays.asList(b), filter.filterCarWashes(both, 50, 100, 100, true, false).getData());
        assertEquals(Arrays.asList(a), filter.filterCarWashes(both, 50, 100, 100, false, true).getData());
        assertEquals(Collections.emptyList(), filter.filterCarWashes(both, 50, 100, 100, true, true).getData());
        // Seven calls yield just two emissions, false then true, so an unchanged state is not
        // reported again.
        filtered.assertValues(false, true);

        // A null list and an empty list both come back as an error result.
        assertTrue(filter.filterCarWashes(new ApiResult<>(null), 50, 100, 100, false, false).hasError());
        assertTrue(filter.filterCarWashes(new ApiResult<>(new ArrayList<>()), 50, 100, 100, false, false).hasError());
    }

    /** Weekday, Saturday and Sunday hours; the opening minute is open, the closing one closed; 24:00 = midnight. */
    @Test
    public void openingStatusAtGivenTimes() {
        Carwash carwash = carwash("Hours", 0, 0, 0);
        hours(carwash, "07:00", "20:00", "08:00", "18:00", null, null);
        CarWashDetailViewModel model = model(carwash);
        // 5 March 2025 is a Wednesday, the 8th a Saturday, the 9th a Sunday
        assertEquals(STATUS_CLOSED, model.getOpeningStatus(at(5, 6, 59)));
        assertEquals(STATUS_OPEN, model.getOpeningStatus(at(5, 7, 0)));
        assertEquals(STATUS_OPEN, model.getOpeningStatus(at(5, 19, 59)));
        assertEquals(STATUS_CLOSED, model.getOpeningStatus(at(5, 20, 0)));
        // Saturday uses its own hours: 07:30 is before its 08:00 opening, though weekday hours
        // would be open.
        assertEquals(STATUS_CLOSED, model.getOpeningStatus(at(8, 7, 30)));
        assertEquals(STATUS_OPEN, model.getOpeningStatus(at(8, 17, 59)));
        assertEquals(STATUS_CLOSED, model.getOpeningStatus(at(8, 18, 0)));
        assertEquals(STATUS_CLOSED, model.getOpeningStatus(at(9, 12, 0)));

        // The same model sees the new hours, so it reads them from the Carwash on each call; empty
        // weekday strings leave Wednesday closed, and Sunday 00:00 to 24:00 is open at both 00:00
        // and 23:59.
        hours(carwash, "", "", "00:00", "24:00", "00:00", "24:00");
        assertEquals(STATUS_CLOSED, model.getOpeningStatus(at(5, 12, 0)));
        assertEquals(STATUS_OPEN, model.getOpeningStatus(at(9, 0, 0)));
        assertEquals(STATUS_OPEN, model.getOpeningStatus(at(9, 23, 59)));
    }

    /** By name without a location, by nearness with one; by the cheapest package, equal prices comparing 0. */
    @Test
    public void sortByNameNearnessAndPrice() {
        Carwash near = carwash("Zeta", 0, 0, 0);
        near.setLatitude(52.39);
        near.setLongitude(9.67);
        near.setProgramme(packages(8.00, 6.00, 12.00));
        Carwash far = carwash("Alpha", 0, 0, 0);
        far.setLatitude(52.45);
        far.setLongitude(9.74);
        far.setProgramme(packages(6.00, 9.00));
        Carwash cheap = carwash("Beta", 0, 0, 0);
        cheap.setProgramme(packages(4.90));
        CarWashDetailViewModel zeta = model(near);
        CarWashDetailViewModel alpha = model(far);
        CarWashDetailViewModel beta = model(cheap);

        List<CarWashDetailViewModel> list = new ArrayList<>(Arrays.asList(zeta, beta, alpha));
        Collections.sort(list, new CarWashSortComparator(false));
        // Without nearness the order is by name alone, although Zeta came first in the input.
        assertEquals(Arrays.asList(alpha, beta, zeta), list);
        assertEquals(0, new CarWashSortComparator(true).compare(zeta, alpha)); // no location yet

        Location user = new Location(LocationManager.GPS_PROVIDER);
        user.setLatitude(52.39);
        user.setLongitude(9.66);
        // The user is at 52.39, 9.66: Zeta is off by only 0.01° of longitude, while Alpha is off
        // by 0.06° of latitude and 0.08° of longitude, so Zeta must rank first either way round.
        app.getLocationSubject().onNext(new ApiResult<>(user));
        assertTrue(new CarWashSortComparator(true).compare(zeta, alpha) < 0);
        assertTrue(new CarWashSortComparator(true).compare(alpha, zeta) > 0);

        CarWashPriceComparator byPrice = new CarWashPriceComparator();
        // The view model's package is the cheapest of 8.00, 6.00 and 12.00, not the first in the
        // list.
        assertEquals(Double.valueOf(6.00), zeta.getWashPackage().getPrice());
        // Both cheapest prices are 6.00 but separate Double objects, so 0 shows that values, not
        // references, are compared.
        assertEquals(0, byPrice.compare(zeta, alpha));
        // 4.90 against 6.00 must give exactly -1, and the reverse exactly 1, not merely a sign.
        assertEquals(-1, byPrice.compare(beta, zeta));
        assertEquals(1, byPrice.compare(zeta, beta));
    }

    private CarWashDetailViewModel model(Carwash carwash) {
        return new CarWashDetailViewModel(app, carwash);
    }

    /**
     * The limit order, tyre width, height, width, matches the value order filterCarWashes takes; 0
     * means no limit.
     */
    private static Carwash carwash(String name, int tyreWidth, int height, int width) {
        Carwash carwash = new Carwash();
        carwash.setName(name);
        carwash.setMaxTyreWidth(tyreWidth);
        carwash.setMaxHeight(height);
        carwash.setMaxWidth(width);
        return carwash;
    }

    /** Opening and closing times for weekdays, Saturday and Sunday. */
    private static void hours(Carwash carwash, String... times) {
        // Needs six entries in this order, or indexing throws; null or empty entries leave that
        // day closed.
        carwash.setOpenWeekdays(times[0]);
        carwash.setCloseWeekdays(times[1]);
        carwash.setOpenSaturday(times[2]);
        carwash.setCloseSaturday(times[3]);
        carwash.setOpenSunday(times[4]);
        carwash.setCloseSunday(times[5]);
    }

    /** A distinct Double object for each price, as read from the database. */
    private static List<WashPackage> packages(double... prices) {
        List<WashPackage> packages = new ArrayList<>();
        for (double price : prices) {
            packages.add(new WashPackage(null, null, "P" + price, new Double(price), null));
        }
        return packages;
    }

    private static Date at(int dayOfMarch2025, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // Clearing resets seconds and milliseconds, so at(5, 20, 0) is exactly 20:00:00.000 local
        // time and minute boundaries are hit exactly.
        calendar.clear();
        calendar.set(2025, Calendar.MARCH, dayOfMarch2025, hour, minute);
        return calendar.getTime();
    }
}
