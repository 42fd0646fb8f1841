package de.gartatra.washapp.android.viewmodels;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.helpers.WashPackagePriceComparator;
import de.gartatra.washapp.android.models.Carwash;
import de.gartatra.washapp.android.models.WashPackage;
import de.gartatra.washapp.android.utils.ApiResult;

import io.reactivex.Observable;
import io.reactivex.subjects.BehaviorSubject;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One car wash as the map, the list and the details show it. Distances are measured from the
 * last location in WashAppApplication's location subject.
 */
public class CarWashDetailViewModel {

    /**
     * getOpeningStatus returns only these two values. getOpeningStatusIcon treats anything but
     * STATUS_OPEN as closed.
     */
    public static final int STATUS_CLOSED = 0;
    public static final int STATUS_OPEN = 1;

    private Context context;
    private Carwash carwash;
    private BehaviorSubject<Boolean> favoriteSubject;

    public CarWashDetailViewModel(Context context, Carwash carwash) {
        this.context = context;
        this.carwash = carwash;
        // A BehaviorSubject seeded with the stored flag, so a new subscriber gets the current
        // state at once.
        this.favoriteSubject = BehaviorSubject.createDefault(carwash.getFavorite());
    }

    public Long getCarwashId() {
        return carwash.getId();
    }

    public String getName() {
        return carwash.getName();
    }

    public String getStreet() {
        return carwash.getStreet();
    }

    public String getZipCity() {
        return carwash.getZip() + " " + carwash.getCity();
    }

    public String getCity() {
        return carwash.getCity();
    }

    public String getMail() {
        return carwash.getEmail();
    }

    public String getPhone() {
        return carwash.getPhone();
    }

    public double getLatitude() {
        return carwash.getLatitude();
    }

    public double getLongitude() {
        return carwash.getLongitude();
    }

    public LatLng getLatLng() {
        return new LatLng(carwash.getLatitude(), carwash.getLongitude());
    }

    /**
     * Distance to the last known location in metres, or null while no location is known.
     */
    private Float distanceTo(ApiResult<Location> location) {
        // The subject holds no value before the first location, so getValue() can be null here.
        if (location == null || location.hasError())
            return null;
        // Only the distance is needed, so a one-element array is enough; longer arrays would also
        // receive the bearings.
        float[] results = new float[1];
        Location.distanceBetween(location.getData().getLatitude(), location.getData().getLongitude(), carwash.getLatitude(), carwash.getLongitude(), results);
        return results[0];
    }

    private String formatKm(float metres) {
        // Uses the device locale, so 1234 m gives "1.2" or "1,2".
        return String.format(Locale.getDefault(), "%.1f", metres / 1000f);
    }

    private BehaviorSubject<ApiResult<Location>> getLocationSubject() {
        return ((WashAppApplication) context.getApplicationContext()).getLocationSubject();
    }

    /**
     * Distance in km with one decimal, "" while no location is known.
     */
    public String getDistance() {
        Float metres = distanceTo(getLocationSubject().getValue());
        return metres == null ? "" : formatKm(metres);
    }

    /**
     * The distance text ("1.2 km") for every known location.
     */
    public Observable<String> getDistanceObservable() {
        // Error results are filtered out first, because for them distanceTo returns null and
        // formatKm would fail unboxing it. The subject replays the last location to each new
        // subscriber.
        return getLocationSubject()
                .filter(location -> !location.hasError())
                .map(location -> context.getString(R.string.x_km, formatKm(distanceTo(location))));
    }

    /**
     * Nearness: the distance in metres to the last known location (smaller is nearer), 0 while
     * no location is known.
     */
    public int getRating() {
        Float metres = distanceTo(getLocationSubject().getValue());
        // Rounded to whole metres, for example 1234.6 m gives 1235.
        return metres == null ? 0 : Math.round(metres);
    }

    public boolean isFavorite() {
        return carwash.getFavorite();
    }

    public Observable<Boolean> getFavoriteObservable() {
        return favoriteSubject;
    }

    /**
     * The flag is stored before it is emitted, so observers only see a value that is already in
     * the database.
     */
    public void toggleFavorite(WashAppApplication application) {
        carwash.setFavorite(!carwash.getFavorite());
        application.getDaoSession().getCarwashDao().update(carwash);
        favoriteSubject.onNext(carwash.getFavorite());
    }

    /**
     * Maximum tyre width in mm, 0 for no limit.
     */
    public int getMaxTyreWidth() {
        return carwash.getMaxTyreWidth();
    }

    /**
     * Maximum car height in cm, 0 for no limit.
     */
    public int getMaxHeight() {
        return carwash.getMaxHeight();
    }

    /**
     * Maximum car width in cm, 0 for no limit.
     */
    public int getMaxWidth() {
        return carwash.getMaxWidth();
    }

    public boolean hasSizeRestrictions() {
        // Only height and width count here; a tyre width limit alone does not.
        return getMaxHeight() > 0 || getMaxWidth() > 0;
    }

    public List<WashPackage> getWashPackages() {
        return carwash.getProgramme();
    }

    /**
     * The cheapest wash package, or null if the car wash has none.
     */
    public WashPackage getWashPackage() {
        // Collections.min throws on an empty list, hence the check.
        List<WashPackage> packages = getWashPackages();
        return packages.isEmpty() ? null : Collections.min(packages, new WashPackagePriceComparator());
    }

    public String formatPrice(Double price) {
        // Two decimals in the device locale: 7.5 gives "7.50 €" or "7,50 €".
        return String.format(Locale.getDefault(), "%.2f", price) + " \u20ac";
    }

    /**
     * The day labels of the opening hours, one line each.
     */
    public String getOpeningHoursText(String mondayToFriday, String saturday, String sunday) {
        // Same line order as getOpeningHours: weekdays, Saturday, Sunday.
        return mondayToFriday + "\n" + saturday + "\n" + sunday;
    }

    /**
     * The opening hours, one line per label of getOpeningHoursText.
     */
    public String getOpeningHours() {
        return formatHours(carwash.getOpenWeekdays(), carwash.getCloseWeekdays()) + "\n"
                + formatHours(carwash.getOpenSaturday(), carwash.getCloseSaturday()) + "\n"
                + formatHours(carwash.getOpenSunday(), carwash.getCloseSunday());
    }

    private String formatHours(String open, String close) {
        // A day with either time missing shows as closed.
        if (isEmpty(open) || isEmpty(close))
            return context.getString(R.string.map_closed);
        return context.getString(R.string.map_x_to_y, open, close);
    }

    /**
     * STATUS_OPEN when the car wash is open at the given time, else STATUS_CLOSED.
     */
    public int getOpeningStatus(Date date) {
        // Uses the default time zone of the device.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        String open;
        String close;
        switch (calendar.get(Calendar.DAY_OF_WEEK)) {
            case Calendar.SATURDAY:
                open = carwash.getOpenSaturday();
                close = carwash.getCloseSaturday();
                break;
            case Calendar.SUNDAY:
                open = carwash.getOpenSunday();
                close = carwash.getCloseSunday();
                break;
            // Monday to Friday share the weekday hours.
            default:
                open = carwash.getOpenWeekdays();
                close = carwash.getCloseWeekdays();
        }
        if (isEmpty(open) || isEmpty(close))
            return STATUS_CLOSED;
        // Minute of the day, for example 14:30 gives 870.
        int minute = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
        // Opening time is inclusive and closing time exclusive. With 08:00 to 20:00, 20:00 counts
        // as closed. A close of "24:00" (1440) is later than every minute of the day (at most
        // 1439).
        return minute >= toMinutes(open) && minute < toMinutes(close) ? STATUS_OPEN : STATUS_CLOSED;
    }

    public int getOpeningStatusIcon(int status) {
        return status == STATUS_OPEN ? R.drawable.open_state_open : R.drawable.open_state_closed;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * "HH:mm" to minutes of the day, "24:00" giving 1440.
     */
    private static int toMinutes(String time) {
        // Needs a colon: without one, parts[1] throws, and a non-numeric part throws
        // NumberFormatException. For example, "08:30" gives 510.
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0].trim()) * 60 + Integer.parseInt(parts[1].trim());
    }
}
