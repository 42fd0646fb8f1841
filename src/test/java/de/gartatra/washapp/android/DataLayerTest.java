/*
 * Robolectric tests drive the app's storage and account code through the real application object.
 * Before each test the device is prepared and the current intro version is saved in the user
 * settings. Tests that need screens build MainActivity, then poll with TestDevice.waitFor until a
 * sync date or the savings text appears, and read results either back from the DAO session or from
 * the laid-out usage list. Small static helpers build car washes, usages, accounts and expected
 * maps, and format euro amounts.
 */
package de.gartatra.washapp.android;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.api.rpc.json.AccountJson;
import com.api.rpc.model.Payload;
import com.api.rpc.request.Request;
import com.api.rpc.util.RequestBuilder;
import com.api.rpc.util.ResultCallback;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.gartatra.washapp.android.fragments.MyUsagesFragment;
import de.gartatra.washapp.android.models.Carwash;
import de.gartatra.washapp.android.models.CarwashDao;
import de.gartatra.washapp.android.models.DaoSession;
import de.gartatra.washapp.android.models.Usage;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.models.WashPackage;
import de.gartatra.washapp.android.models.WashPackageDao;
import de.gartatra.washapp.android.rest.response.UsageList;
import de.gartatra.washapp.android.rest.response.UserAccount;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Car wash storage, usages and their monthly sums, the stored account, com.api.rpc.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Shared by the account helper and the credential checks, which expect the stored credential
     * string to be EMAIL, a colon, then the password.
     */
    private static final String EMAIL = "max.mustermann@example.com";
    private static final String PASSWORD = "Waschtag24";
    /**
     * A masked card number; the encryption test checks that it is not stored in this plain form.
     */
    private static final String CARD = "************4242";

    private WashAppApplication app;

    @Before
    public void setUp() {
        TestDevice.prepare();
        app = (WashAppApplication) RuntimeEnvironment.getApplication();
        // Saved before any activity is built, so every test starts with the current intro version
        // already on record.
        app.getUserSettings().save(UserSettings.KEY_LAST_INTRO_VERSION, IntroActivity.CURRENT_VERSION);
    }

    /** A sync replaces listed car washes with their packages, removes deleted ones, keeps favourites. */
    @Test
    public void syncReplacesCarWashesAndRemovesDeletedOnes() {
        DaoSession dao = app.getDaoSession();
        // Server id 101 gets a name the sync must overwrite and a favourite flag it must keep; id
        // 99 is a car wash the sync must remove.
        Carwash listed = carwash(101, "Old name");
        listed.setFavorite(true);
        Carwash deleted = carwash(99, "Closed for good");
        dao.getCarwashDao().insert(listed);
        dao.getCarwashDao().insert(deleted);
        // A null first argument leaves the key for the DAO to assign on insert; each package
        // points to its car wash by the local id that insert has just set.
        dao.getWashPackageDao().insert(new WashPackage(null, 1, "Old package", 3.0, listed.getId()));
        dao.getWashPackageDao().insert(new WashPackage(null, 2, "Gone package", 3.0, deleted.getId()));

        // setup() runs the activity through create, start and resume; the sync is then awaited by
        // polling until a last sync date above zero is stored.
        Robolectric.buildActivity(MainActivity.class).setup();
        TestDevice.waitFor(() -> app.getUserSettings().getPreferences()
                .getLong(UserSettings.KEY_LAST_SYNC_DATE, 0) > 0);

        dao.clear(); // read back from the database, not from the identity scope
        CarwashDao carwashDao = dao.getCarwashDao();
        WashPackageDao packageDao = dao.getWashPackageDao();
        // Five car washes remain, none with server id 99, and 3 * 4 + 4, that is 16, packages in
        // all.
        assertEquals(5, carwashDao.count());
        assertEquals(0, carwashDao.queryBuilder().where(CarwashDao.Properties.IdServer.eq(99)).count());
        assertEquals(3 * 4 + 4, packageDao.count());
        Carwash stored = carwashDao.queryBuilder().where(CarwashDao.Properties.IdServer.eq(101)).unique();
        assertEquals("WaschPark Hannover-List", stored.getName());
        assertTrue(stored.getFavorite());
        // The generated relation query and loadDeep both see the four packages of car wash 101, in
        // the order Basis, Komfort, Premium, Premium Plus.
        List<WashPackage> programme = packageDao._queryCarwash_Programme(stored.getId());
        assertEquals(Arrays.asList("Basis", "Komfort", "Premium", "Premium Plus"), names(programme));
        assertEquals(4, carwashDao.loadDeep(stored.getId()).getProgramme().size());
        // Cleared again so that loadDeep has to build the package and its car wash from the
        // database rather than returning cached entities.
        dao.clear();
        WashPackage deep = packageDao.loadDeep(programme.get(0).getId());
        assertEquals("WaschPark Hannover-List", deep.getCarwash().getName());
        assertEquals(Double.valueOf(6.90), deep.getPrice());
    }

    /** The usages fragment loads the usages, stores them (UsageList) and shows the SQL month sums. */
    @Test
    public void usagesAreStoredAndSummedByMonth() {
        // An account is saved before the activity is built; the fallback test below saves none.
        app.getUserSettings().saveUserAccount(account(PASSWORD, CARD));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        app.replaceFragment(activity, new MyUsagesFragment(), MyUsagesFragment.TAG_FRAGMENT, true);
        TextView savings = waitForSavings(activity);

        // The total equals the five month sums: 1.60 + 2.14 + 3.83 + 2.09 + 1.84 = 11.50.
        assertEquals("Total savings: " + euros(11.50), savings.getText().toString());
        // Rows run newest first: a year header, then each month name followed by that month's sum.
        assertEquals(Arrays.asList("2025", "February", euros(1.60), "January", euros(2.14),
                "2024", "December", euros(3.83), "November", euros(2.09), "October", euros(1.84)),
                rows(activity));
        // UsageList reads the stored usages back; the ninth, at index 8, is February 2025 with
        // server id 5009 and a discount of 1.60.
        ArrayList<Usage> stored = new UsageList(app.getDaoSession()).getUsageList();
        assertEquals(9, stored.size());
        Usage last = stored.get(8);
        assertEquals(Integer.valueOf(5009), last.getIdServer());
        assertEquals(Integer.valueOf(2025), last.getYear());
        assertEquals(Integer.valueOf(2), last.getMonth());
        assertEquals(1.60, last.getDiscountPrice(), 0.001);
    }

    /** When the backend refuses (no account), the fragment shows the usages stored earlier. */
    @Test
    public void usagesFallBackToStoredOnesWhenBackendFails() {
        UsageList list = new UsageList(app.getDaoSession());
        // Two March 2023 usages with discounts of 10.0 - 8.5 = 1.5 and 6.0 - 5.0 = 1.0 are saved
        // before any account exists.
        list.add(usage(2023, 3, 10.0, 8.5));
        list.add(usage(2023, 3, 6.0, 5.0));
        list.saveInDb();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        app.replaceFragment(activity, new MyUsagesFragment(), MyUsagesFragment.TAG_FRAGMENT, true);
        TextView savings = waitForSavings(activity);

        // Both usages fall into one month, so the total and the single March row are both 1.5 +
        // 1.0 = 2.50.
        assertEquals("Total savings: " + euros(2.50), savings.getText().toString());
        assertEquals(Arrays.asList("2023", "March", euros(2.50)), rows(activity));
    }

    /** UserSettings keeps the account encrypted, gives the credential string, clear forgets it. */
    @Test
    public void userSettingsKeepAccountEncryptedAndClearForgetsIt() {
        UserSettings settings = app.getUserSettings();
        settings.saveUserAccount(account(PASSWORD, CARD));

        // Reads the raw preference values to show that neither the password nor the card is kept
        // as given.
        String storedPassword = settings.getPreferences().getString(UserSettings.KEY_USER_PASSWORD, "");
        String storedCard = settings.getPreferences().getString(UserSettings.KEY_TRUNCATED_CARD_NUMBER, "");
        assertFalse(storedPassword.isEmpty());
        assertNotEquals(PASSWORD, storedPassword);
        assertFalse(storedCard.isEmpty());
        assertNotEquals(CARD, storedCard);
        // The credential string joins the username and the password with a colon.
        assertEquals(EMAIL + ":" + PASSWORD, settings.getCredentialString());
        assertEquals(CARD, settings.getUserAccount().getTruncatedCardNumber());
        assertEquals("Hannover", settings.getUserAccount().getOrt());
        assertTrue(settings.isLoggedIn());

        // After clear, the credential string is empty, and the account is still returned but with
        // an empty card number.
        settings.clear();
        assertEquals("", settings.getCredentialString());
        assertFalse(settings.isLoggedIn());
        assertEquals("", settings.getUserAccount().getTruncatedCardNumber());
    }

    /**
     * Rules the account screens rest on: the stored account saved again (as the payment card
     * update does) keeps its password; an empty password keeps the stored one; a new one replaces it.
     */
    @Test
    public void userSettingsPasswordRules() {
        UserSettings settings = app.getUserSettings();
        settings.saveUserAccount(account(PASSWORD, CARD));

        // The account read back is saved again with only its card changed, as the payment card
        // update does.
        UserAccount again = settings.getUserAccount();
        again.setTruncatedCardNumber("************1111");
        settings.saveUserAccount(again);
        assertEquals(EMAIL + ":" + PASSWORD, settings.getCredentialString());
        assertEquals("************1111", settings.getUserAccount().getTruncatedCardNumber());

        // An empty password keeps the one stored.
        settings.saveUserAccount(account("", CARD));
        assertEquals(EMAIL + ":" + PASSWORD, settings.getCredentialString());

        settings.saveUserAccount(account("Neu-Pass1", CARD));
        assertEquals(EMAIL + ":Neu-Pass1", settings.getCredentialString());
    }

    /** An account JSON becomes a payload (fields by type, empty ones left out) and a request. */
    @Test
    public void accountJsonBecomesPayloadAndRequest() throws Exception {
        // Type Primary keeps only the primary fields that are not empty, so primarySecond and
        // secondaryFirst are dropped.
        Payload primary = new AccountJson("{\"type\":\"Primary\",\"primaryFirst\":\"DE89370400440532013000\","
                + "\"primarySecond\":\"\",\"secondaryFirst\":\"ignored\"}").toPayload();
        assertEquals(map("type", "Primary", "primaryFirst", "DE89370400440532013000"), primary);

        // The lowercase type still selects the secondary fields, and primaryFirst is dropped.
        Payload secondary = new AccountJson("{\"type\":\"secondary\",\"primaryFirst\":\"ignored\","
                + "\"secondaryFirst\":\"Max\",\"secondaryThird\":\"30161\"}").toPayload();
        assertEquals(map("type", "secondary", "secondaryFirst", "Max", "secondaryThird", "30161"), secondary);

        // The callback fails the test if build ever invokes it.
        ResultCallback callback = result -> fail("build must not call back");
        Request request = RequestBuilder.build(callback, "account.update", primary);
        assertEquals("account.update", request.getProcedureName());
        assertSame(primary, request.getPayload());
        assertSame(callback, request.getCallback());
    }

    /** A missing type selects the secondary fields (type sent empty); a non-object input throws. */
    @Test
    public void accountJsonRules() throws Exception {
        // Without a type, the payload carries an empty type and only the non-empty secondary
        // fields.
        assertEquals(map("type", "", "secondarySecond", "b"),
                new AccountJson("{\"primaryFirst\":\"a\",\"secondarySecond\":\"b\"}").toPayload());
        try {
            // A JSON array must make the constructor throw JSONException, which is caught below.
            new AccountJson("[1,2]");
            fail("a JSON array is no account");
        } catch (JSONException expected) {
            // the input is not an object
        }
    }

    /**
     * Polls until the savings view exists and shows text, then looks it up again, because the
     * polling lambda only returns a boolean.
     */
    private TextView waitForSavings(MainActivity activity) {
        TestDevice.waitFor(() -> {
            TextView tv = (TextView) activity.findViewById(R.id.tvSavings);
            return tv != null && tv.getText().length() > 0;
        });
        return (TextView) activity.findViewById(R.id.tvSavings);
    }

    /** The texts the usage list shows, row by row. */
    private static List<String> rows(MainActivity activity) {
        RecyclerView rv = (RecyclerView) activity.findViewById(R.id.recyclerView);
        // RecyclerView only adds item views during a layout pass, so it is measured and laid out
        // at a fixed 1080 by 4000 pixels before its children are read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 4000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Each child's texts are collected depth first, in child order.
            collect(rv.getChildAt(i), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A TextView with empty text adds nothing, and any other view that is not a ViewGroup is
        // ignored.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String euros(double value) {
        // Formats with the default locale to two decimals, then appends a space and the euro sign;
        // 11.5 gives 11.50 € where the locale uses a decimal point.
        return String.format(Locale.getDefault(), "%.2f", value) + " \u20ac";
    }

    /**
     * Takes alternating keys and values, and LinkedHashMap keeps their insertion order; an odd
     * count of arguments throws ArrayIndexOutOfBoundsException on the last key.
     */
    private static Map<String, Object> map(String... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static List<String> names(List<WashPackage> packages) {
        List<String> names = new ArrayList<>();
        for (WashPackage p : packages) {
            names.add(p.getName());
        }
        return names;
    }

    private static Carwash carwash(int idServer, String name) {
        Carwash carwash = new Carwash();
        carwash.setIdServer(idServer);
        carwash.setName(name);
        // Each car wash starts with a last update of 0.
        carwash.setLastUpdate(0L);
        return carwash;
    }

    private static Usage usage(int year, int month, double catalog, double paid) {
        Usage usage = new Usage();
        usage.setYear(year);
        usage.setMonth(month);
        usage.setCatalogPrice(catalog);
        usage.setFinalPrice(paid);
        // The discount is the catalog price minus the price paid, e.g. 10.0 - 8.5 = 1.5.
        usage.setDiscountPrice(catalog - paid);
        return usage;
    }

    private static UserAccount account(String password, String card) {
        UserAccount account = new UserAccount();
        account.setUsername(EMAIL);
        account.setPassword(password);
        // Fixed values fill the remaining fields; only the password and the card vary between
        // tests.
        account.setServerId(1001L);
        account.setVorname("Max");
        account.setNachname("Mustermann");
        account.setTruncatedCardNumber(card);
        account.setCardVersion(1);
        account.setOrt("Hannover");
        account.setKundenTyp(0);
        return account;
    }
}
