/*
 * Drives the account screens end to end against the backend. Each of the three change tests
 * registers a fresh account, stores it as signed in and starts the app. It opens one row of the
 * account screen and checks the toast, then checks through the API or UserSettings that the change
 * really happened. The usage test uses the seeded account to check the list's grouping by year and
 * month and one month's detail. Every step goes through the Screens helpers, which idle the main
 * looper after each action.
 */
package de.gartatra.washapp.android.account;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import de.gartatra.washapp.android.*;
import de.gartatra.washapp.android.fragments.*;
import de.gartatra.washapp.android.rest.response.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static de.gartatra.washapp.android.account.Screens.*;
import static de.gartatra.washapp.backend.WashBackend.SEEDED_EMAIL;
import static de.gartatra.washapp.backend.WashBackend.SEEDED_PASSWORD;
import static org.junit.Assert.*;

/**
 * From the account screen: change PIN, password and credit card (each on a freshly
 * registered account), and the usages by year and month.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountChangesTest {

    /**
     * The address fromNewAccount registered, used afterwards to call the API with the account's
     * new credentials.
     */
    private String email;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestDevice.prepare();
    }

    /**
     * Registers with password Regen123 and PIN 11111 and stores the account before start(), so
     * MainActivity comes up already signed in. It then taps the given row on the account screen
     * and waits until the target screen is resumed.
     */
    private <T extends Fragment> T fromNewAccount(int row, Class<T> screen) {
        email = register("Regen123", "11111");
        signIn(email, "Regen123");
        activity = start();
        tap(open(activity, R.id.nav_account), row);
        return waitForScreen(activity, screen);
    }

    @Test
    public void changePinRefusesWrongOldPinAndGoesBackOnSuccess() {
        Fragment pin = fromNewAccount(R.id.ll_change_pin, PinChangeFragment.class);
        fill(pin, R.id.et_pin_old, "22222", R.id.et_pin_new1, "33333", R.id.et_pin_new2, "33333");
        tap(pin, R.id.bt_set_pin);
        waitForToast(R.string.new_pin_set_error);
        // After a refused change, the old PIN field and the first new PIN field are emptied.
        assertEquals(Arrays.asList("", ""), texts(pin, R.id.et_pin_old, R.id.et_pin_new1));

        fill(pin, R.id.et_pin_old, "11111", R.id.et_pin_new1, "33333", R.id.et_pin_new2, "33333");
        tap(pin, R.id.bt_set_pin);
        waitForToast(R.string.new_pin_set_ok);
        waitForScreen(activity, AccountFragment.class);
        // blockingFirst throws if the call fails, so this test fails unless the backend now takes
        // 33333 as the old PIN.
        ChangePin check = new ChangePin();
        check.setPinOld("33333");
        check.setPinNew("44444");
        api(email + ":Regen123").changePin(check).blockingFirst();
    }

    @Test
    public void changePasswordRefusesWrongOldPasswordAndGoesBackOnSuccess() {
        Fragment password = fromNewAccount(R.id.ll_change_password, PasswordChangeFragment.class);
        fill(password, R.id.et_password_old, "Regen999",
                R.id.et_password_new1, "Schnee456", R.id.et_password_new2, "Schnee456");
        tap(password, R.id.bt_set_password);
        waitForToast(R.string.new_passwort_set_error);

        fill(password, R.id.et_password_old, "Regen123",
                R.id.et_password_new1, "Schnee456", R.id.et_password_new2, "Schnee456");
        tap(password, R.id.bt_set_password);
        waitForToast(R.string.new_password_set_ok);
        waitForScreen(activity, AccountFragment.class);
        // The new password is both stored locally and accepted by the backend for the same
        // address.
        assertEquals("Schnee456", settings().getUserPassword());
        assertEquals(email, api(email + ":Schnee456").getUserAccount().blockingFirst().getUsername());
    }

    @Test
    public void changedCardReachesBackendAndStoredAccount() {
        Fragment card = fromNewAccount(R.id.ll_change_creditcard, CreditCardChangeFragment.class);
        // The expiry "1249" is shown as "12/49" by the field's formatting before save.
        fill(card, R.id.input_card_number, "5555555555554444", R.id.input_expire_date, "1249", R.id.input_cvc, "123");
        tap(card, R.id.btn_save_card);
        waitForToast(R.string.new_creditcard_set_ok);

        Fragment account = waitForScreen(activity, AccountFragment.class);
        // Only the last four digits stay visible, with the other twelve masked as X.
        assertEquals("XXXXXXXXXXXX4444", text(account, R.id.tv_creditcard_value));
        UserAccount stored = settings().getUserAccount();
        UserAccount backend = api(email + ":Regen123").getUserAccount().blockingFirst();
        assertEquals("XXXXXXXXXXXX4444 MASTERCARD", backend.getTruncatedCardNumber() + " " + backend.getPaymentType());
        // The locally stored account must carry the same pseudo card number and payment type the
        // backend holds.
        assertEquals(backend.getPseudoCardNumber() + " MASTERCARD", stored.getPseudoCardNumber() + " " + stored.getPaymentType());
    }

    /** The texts of each shown row, e.g. "December 3.83 €". */
    private static List<String> rows(RecyclerView list) {
        // A RecyclerView creates its row views only on measure and layout. An exact 1080×4000 size
        // lays out the rows these tests read, so getChildCount sees them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            StringBuilder texts = new StringBuilder();
            for (int j = 0; j < row.getChildCount(); j++) {
                if (row.getChildAt(j) instanceof TextView) {
                    // Joins a row's text views with single spaces and skips other children, so a
                    // year header gives "2025" and a month gives "February 1.60 €".
                    texts.append(texts.length() > 0 ? " " : "").append(((TextView) row.getChildAt(j)).getText());
                }
            }
            rows.add(texts.toString());
        }
        return rows;
    }

    @Test
    public void myUsagesByYearAndMonthWithSavingsAndMonthDetail() {
        signIn(SEEDED_EMAIL, SEEDED_PASSWORD);
        activity = start();
        tap(open(activity, R.id.nav_account), R.id.ll_my_usage);
        Fragment usages = waitForScreen(activity, MyUsagesFragment.class);
        RecyclerView months = (RecyclerView) view(usages, R.id.recyclerView);
        // Seven items, two year headers and five months, arrive asynchronously from the backend.
        TestDevice.waitFor(() -> months.getAdapter().getItemCount() == 7);
        assertEquals(Arrays.asList("2025", "February 1.60 €", "January 2.14 €",
                "2024", "December 3.83 €", "November 2.09 €", "October 1.84 €"), rows(months));
        // The total is the sum of the five months: 1.60 + 2.14 + 3.83 + 2.09 + 1.84 = 11.50.
        assertEquals(string(R.string.total_savings) + ": 11.50 €", text(usages, R.id.tvSavings));

        // Child 4 is December, after "2025" (0), February (1), January (2) and "2024" (3).
        months.getChildAt(4).performClick();
        Fragment december = waitForScreen(activity, MyUsagesDetailFragment.class);
        assertEquals("December 2024", activity.getSupportActionBar().getSubtitle());
        assertEquals(2, rows((RecyclerView) view(december, R.id.recyclerView)).size());
        // The detail screen puts the euro sign before the amount, unlike the list's total.
        assertEquals(string(R.string.total_savings) + ": € 3.83", text(december, R.id.tvSavings));
    }
}
