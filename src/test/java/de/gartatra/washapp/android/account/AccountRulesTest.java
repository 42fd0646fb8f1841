/*
 * Checks the rules the account screens enforce. Most tests host a registration or change screen
 * directly, type into its fields and compare each TextInputLayout's error and the enabled state of
 * its buttons. One test sends requests to a port with no server, or the backend refuses them, and
 * waits for the resulting toasts. Screens, shared by all account tests, holds the user's actions.
 * start builds MainActivity after storing the intro version. signIn and register call the backend
 * directly through WashApi. open, host and child find screens or put them into the container.
 * fill, tap and the waits idle the main looper after each step, so watchers and posted work run
 * before the next check.
 */
package de.gartatra.washapp.android.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import com.trello.rxlifecycle2.components.support.RxFragment;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import de.gartatra.washapp.android.*;
import de.gartatra.washapp.android.fragments.*;
import de.gartatra.washapp.android.models.*;
import de.gartatra.washapp.android.rest.response.*;
import de.gartatra.washapp.android.service.*;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static de.gartatra.washapp.android.account.Screens.*;
import static de.gartatra.washapp.backend.WashBackend.SEEDED_EMAIL;
import static de.gartatra.washapp.backend.WashBackend.SEEDED_PASSWORD;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules the account screens rest on: field validations, the expiry formatting and result codes.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    /**
     * Port 1 on the loopback address, where requests are expected to get no answer. Tests that
     * switch to it call TestDevice.prepare again to restore the working URL.
     */
    private static final String DEAD_BACKEND = "http://127.0.0.1:1/";

    @Before
    public void setUp() {
        // Each test starts with the backend running and washapp.api.url pointing at it.
        TestDevice.prepare();
    }

    @Test
    public void registrationEmailAndPasswordFields() {
        // Signed out, the account drawer item shows the sign-up pager, and the registration page
        // is taken from its child fragments.
        Fragment basic = child(open(start(), R.id.nav_account), RegistrationBasicFragment.class);
        int[] layouts = {R.id.input_layout_email, R.id.input_layout_password, R.id.input_layout_repeat_password};
        // Each value is refused: an address without a domain, "Sonne" where "Sonne1" passes, and a
        // repeat that differs.
        fill(basic, R.id.input_email, "max@", R.id.input_password, "Sonne", R.id.input_repeat_password, "Sonne2");
        assertEquals(msgs(R.string.err_msg_email, R.string.err_msg_password, R.string.err_msg_repeat_password),
                errors(basic, layouts));
        fill(basic, R.id.input_email, "max@example.com", R.id.input_password, "Sonne1", R.id.input_repeat_password, "Sonne1");
        // msgs(0, 0, 0) gives three nulls, meaning no layout shows an error.
        assertEquals(msgs(0, 0, 0), errors(basic, layouts));
        assertTrue(view(basic, R.id.btn_next).isEnabled());
    }

    @Test
    public void registrationAddressNeedsNamesAndForCompaniesTheCompany() {
        // Hosted directly with an empty UserAccount, as the step before it would hand one on.
        Fragment address = host(start(), new RegistrationAddressFragment(), new UserAccount());
        // A one-letter first name is refused while "Musterfrau" passes, and next stays disabled
        // until the first name is valid.
        fill(address, R.id.input_firstname, "E", R.id.input_lastname, "Musterfrau");
        assertEquals(msgs(R.string.err_msg_firstname), errors(address, R.id.input_layout_firstname));
        assertFalse(view(address, R.id.btn_next).isEnabled());
        fill(address, R.id.input_firstname, "Erika");
        assertTrue(view(address, R.id.btn_next).isEnabled());

        // Choosing a company shows the company field and disables next until a valid company is
        // typed. Switching back to private hides and empties the field and enables next again.
        tap(address, R.id.rb_company);
        assertEquals(View.VISIBLE, view(address, R.id.input_layout_company).getVisibility());
        assertFalse(view(address, R.id.btn_next).isEnabled());
        fill(address, R.id.input_company, "G");
        assertEquals(msgs(R.string.err_msg_company), errors(address, R.id.input_layout_company));
        fill(address, R.id.input_company, "Glanz GmbH");
        assertTrue(view(address, R.id.btn_next).isEnabled());
        tap(address, R.id.rb_private);
        assertEquals(View.GONE, view(address, R.id.input_layout_company).getVisibility());
        assertEquals("", text(address, R.id.input_company));
        assertTrue(view(address, R.id.btn_next).isEnabled());
    }

    @Test
    public void registrationCardFieldsAndExpiryFormatting() {
        Fragment card = host(start(), new RegistrationCreditCardFragment(), new UserAccount());
        tap(card, R.id.btn_Ok);
        // Each row holds the typed text, the text the field shows and "x" when the expiry error is
        // expected. Rows run in order on the same field. Typing "12" after "1" adds the slash, but
        // "12" right after "12/" stays "12", so the slash is added only when the text grows to two
        // digits. "12-49" and "12/49/" both end as "12/49", and "13/49" and "12/15" show the
        // error.
        String[][] typedShownError = {{"1", "1", "x"}, {"12", "12/", "x"}, {"12", "12", "x"}, {"123", "12/3", "x"},
                {"1249", "12/49", null}, {"12-49", "12/49", null}, {"13/49", "13/49", "x"}, {"12/15", "12/15", "x"},
                {"12/49/", "12/49", null}};
        for (String[] row : typedShownError) {
            fill(card, R.id.input_expire_date, row[0]);
            // The typed text is the assertion message, so a failing row names itself.
            assertEquals(row[0], row[1], text(card, R.id.input_expire_date));
            assertEquals(row[0], msgs(row[2] == null ? 0 : R.string.enter_valid_expire_date),
                    errors(card, R.id.input_layout_expire_date));
        }
        // A 12-digit card number and a 2-digit CVC are both refused.
        fill(card, R.id.input_card_number, "411111111111", R.id.input_cvc, "12");
        assertEquals(msgs(R.string.enter_valid_credit_card, R.string.enter_valid_cvc),
                errors(card, R.id.input_layout_card_number, R.id.input_layout_cvc));
        fill(card, R.id.input_expire_date, "1249", R.id.input_cvc, "123");
        // With expiry and CVC valid, next stays disabled until the card number passes; the
        // 13-digit "4111111111111" does.
        assertFalse(view(card, R.id.btn_next).isEnabled());
        fill(card, R.id.input_card_number, "4111111111111");
        assertTrue(view(card, R.id.btn_next).isEnabled());
    }

    @Test
    public void cardChangeFieldErrorBitsAndExpiryFormatting() {
        // The change screen gets a null account, since it does not follow a registration step.
        Fragment card = host(start(), new CreditCardChangeFragment(), null);
        int[] layouts = {R.id.input_layout_card_number, R.id.input_layout_expire_date, R.id.input_layout_cvc};
        // "12" is shown as "12/" here too, and a 4-digit CVC is refused.
        fill(card, R.id.input_card_number, "4111", R.id.input_expire_date, "12", R.id.input_cvc, "1234");
        assertEquals("12/", text(card, R.id.input_expire_date));
        assertEquals(msgs(R.string.enter_valid_credit_card, R.string.enter_valid_expire_date, R.string.enter_valid_cvc),
                errors(card, layouts));
        assertFalse(view(card, R.id.btn_save_card).isEnabled());
        fill(card, R.id.input_card_number, "4111111111111111", R.id.input_expire_date, "1249", R.id.input_cvc, "123");
        assertEquals("12/49", text(card, R.id.input_expire_date));
        assertEquals(msgs(0, 0, 0), errors(card, layouts));
        assertTrue(view(card, R.id.btn_save_card).isEnabled());
        // A trailing slash after a complete date is dropped again.
        fill(card, R.id.input_expire_date, "12/49/");
        assertEquals("12/49", text(card, R.id.input_expire_date));
    }

    @Test
    public void registrationPinAndTerms() {
        Fragment pin = host(start(), new RegistrationPinFragment(), new UserAccount());
        int[] layouts = {R.id.input_layout_pin, R.id.input_layout_repeat_pin};
        // A 4-digit PIN is refused, and so is a repeat that differs from the first PIN.
        fill(pin, R.id.input_pin, "1234", R.id.input_repeat_pin, "12345");
        assertEquals(msgs(R.string.enter_valid_pin, R.string.entered_new_pin_not_valid), errors(pin, layouts));
        fill(pin, R.id.input_pin, "12346", R.id.input_repeat_pin, "12346");
        assertEquals(msgs(0, 0), errors(pin, layouts));
        // Valid PINs alone do not enable sign-up. Tapping the terms switch enables it and stores
        // Constants.AGB_VERSION where 0 stood before.
        assertFalse(view(pin, R.id.btn_signup).isEnabled());
        assertEquals(0, (int) settings().getAgbVersion());
        tap(pin, R.id.switch_compat);
        assertTrue(view(pin, R.id.btn_signup).isEnabled());
        assertEquals(Constants.AGB_VERSION, settings().getAgbVersion());
    }

    @Test
    public void pinAndPasswordChangeFieldErrorBits() {
        MainActivity activity = start();
        // Each change screen is hosted, then rebuilt by leaveAndComeBack, so the checks run on the
        // view the same fragment creates again.
        Fragment pin = host(activity, new PinChangeFragment(), null);
        leaveAndComeBack(activity);
        int[] pins = {R.id.input_layout_pin_old, R.id.input_layout_pin_new1, R.id.input_layout_pin_new2};
        // "123" is refused as the old PIN, "12345" passes as the first new PIN and "12346" is
        // refused as a repeat that differs.
        fill(pin, R.id.et_pin_old, "123", R.id.et_pin_new1, "12345", R.id.et_pin_new2, "12346");
        assertEquals(msgs(R.string.enter_valid_pin, 0, R.string.entered_new_pin_not_valid), errors(pin, pins));
        assertFalse(view(pin, R.id.bt_set_pin).isEnabled());
        // Only two fields are retyped. The first new PIN keeps "12345", which the repeat now
        // matches.
        fill(pin, R.id.et_pin_old, "54321", R.id.et_pin_new2, "12345");
        assertEquals(msgs(0, 0, 0), errors(pin, pins));
        assertTrue(view(pin, R.id.bt_set_pin).isEnabled());

        Fragment password = host(activity, new PasswordChangeFragment(), null);
        leaveAndComeBack(activity);
        int[] passwords = {R.id.input_layout_password_old, R.id.input_layout_password_new1, R.id.input_layout_password_new2};
        // "Regen" is refused as the old password where "Regen1" passes later, and "Schnee5" is
        // refused as a repeat of "Schnee4".
        fill(password, R.id.et_password_old, "Regen", R.id.et_password_new1, "Schnee4", R.id.et_password_new2, "Schnee5");
        assertEquals(msgs(R.string.enter_valid_password, 0, R.string.entered_new_password_not_valid),
                errors(password, passwords));
        assertFalse(view(password, R.id.bt_set_password).isEnabled());
        fill(password, R.id.et_password_old, "Regen1", R.id.et_password_new2, "Schnee4");
        assertEquals(msgs(0, 0, 0), errors(password, passwords));
        assertTrue(view(password, R.id.bt_set_password).isEnabled());
    }

    @Test
    public void resultCodesOfRefusalsAndMissingAnswers() {
        // login without an answer: -1
        MainActivity activity = start();
        // Signed out, the account item shows the sign-up pager, and the login page is taken from
        // it.
        Fragment login = child(open(activity, R.id.nav_account), LoginFragment.class);
        fill(login, R.id.input_email, SEEDED_EMAIL, R.id.input_password, SEEDED_PASSWORD);
        // The URL is switched after the activity is up and before the tap, so the login request
        // finds no server and ends in server_error.
        System.setProperty("washapp.api.url", DEAD_BACKEND);
        tap(login, R.id.btn_signup);
        waitForToast(R.string.server_error);
        // Restores washapp.api.url to the running backend and applies the device settings again.
        TestDevice.prepare();

        // a registration the backend refuses (address taken meanwhile): 0
        UserAccount taken = new UserAccount();
        // The seeded address is already registered, so the backend refuses this registration.
        taken.setUsername(SEEDED_EMAIL);
        taken.setPassword("Sonne123");
        // The account is handed to the PIN page as the earlier registration steps would hand it
        // on.
        Fragment pin = host(activity, new RegistrationPinFragment(), taken);
        fill(pin, R.id.input_pin, "12345", R.id.input_repeat_pin, "12345");
        tap(pin, R.id.switch_compat);
        tap(pin, R.id.btn_signup);
        waitForToast(R.string.register_new_pin_set_error);
        // A refused registration leaves the app signed out.
        assertFalse(settings().isLoggedIn());

        // card change: a card the provider refuses (0), no answer for a scanned and a typed card (-1), the backend refuses (0)
        signIn(SEEDED_EMAIL, SEEDED_PASSWORD, "Waschtag23");
        Fragment card = host(activity, new CreditCardChangeFragment(), null);
        // This number differs from the accepted "...4444" only in its last digit, and it is
        // refused with register_credit_card_invalid.
        fill(card, R.id.input_card_number, "5555555555554445", R.id.input_expire_date, "1249", R.id.input_cvc, "123");
        tap(card, R.id.btn_save_card);
        waitForToast(R.string.register_credit_card_invalid);
        // After that refusal, both the card number and the expiry fields are emptied.
        assertEquals("", text(card, R.id.input_card_number) + text(card, R.id.input_expire_date));
        System.setProperty("washapp.api.url", DEAD_BACKEND);
        tap(card, R.id.btn_card_scan); // save then follows the empty typed fields
        ((AlertDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getView()
                .findViewById(R.id.btn_positive).performClick();
        // Answers the activity the scan button started for a result with RESULT_OK and a scanned
        // card, as the scanner would.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("5555555555554444", 12, 2049, "123", null, null)));
        waitForToast(R.string.server_error);
        // After the scanned card gets no answer, save stays disabled because the typed fields are
        // empty.
        assertFalse(view(card, R.id.btn_save_card).isEnabled());
        // Clears the latest toast, so the next waitForToast cannot match the server_error toast
        // already shown.
        ShadowToast.reset();
        fill(card, R.id.input_card_number, "5555555555554444", R.id.input_expire_date, "1249", R.id.input_cvc, "123");
        tap(card, R.id.btn_save_card);
        waitForToast(R.string.server_error);
        // With the backend reachable again, the same typed card is saved once more and ends in
        // register_credit_card_invalid.
        TestDevice.prepare();
        ShadowToast.reset();
        tap(card, R.id.btn_save_card);
        waitForToast(R.string.register_credit_card_invalid);
        // The stored card is still the seeded one, and the change screen is still shown.
        assertEquals("************4242", settings().getUserAccount().getTruncatedCardNumber());
        assertEquals(card, shown(activity));
    }
}

/**
 * What the account tests do as a user: start the app, pick drawer items, type, tap, read.
 */
final class Screens {

    private Screens() {
    }

    static WashAppApplication app() {
        return (WashAppApplication) RuntimeEnvironment.getApplication();
    }

    /** The controller of the activity that start() built last. */
    static ActivityController<MainActivity> controller;

    static UserSettings settings() {
        return app().getUserSettings();
    }

    /** Starts the app as on a device that ran this version before (intro seen, version marker stored). */
    static MainActivity start() {
        // These writes come before the build, so the activity's creation already sees them.
        settings().save(UserSettings.KEY_LAST_INTRO_VERSION, IntroActivity.CURRENT_VERSION);
        settings().save("VERSION_CODE", 224001);
        // setup runs the activity through create, start, resume and visible, and idling then runs
        // what those steps posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    static WashApi api(String credentials) {
        // Credentials are "email:password". Null builds a client without the auth interceptor,
        // which is how register() calls the backend.
        return ServiceGenerator.createService(WashApi.class, ApiFactory.baseUrl(),
                credentials == null ? null : new AuthInterceptor(credentials, null));
    }

    static void signIn(String email, String password) {
        signIn(email, password, password);
    }

    /** Stores a backend account as a login does (with storedPassword), current terms accepted. */
    static void signIn(String email, String password, String storedPassword) {
        // blockingFirst throws unless the backend accepts the given credentials. The password
        // stored afterwards may differ, which lets tests stand for credentials the backend now
        // refuses.
        UserAccount account = api(email + ":" + password).getUserAccount().blockingFirst();
        account.setPassword(storedPassword);
        settings().saveUserAccount(account);
        settings().saveAgbVersion(Constants.AGB_VERSION);
    }

    static String newEmail() {
        return "t" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
    }

    /** Registers a fresh account with the backend and returns its address. */
    static String register(String password, String pin) {
        UserAccount account = new UserAccount();
        account.setUsername(newEmail());
        account.setPassword(password);
        CreateUser request = new CreateUser();
        request.setUserAccount(account);
        request.setPin(pin);
        // Waits for the registration to finish, and returns the address that was sent rather than
        // anything from the reply.
        api(null).registerUser(request).blockingFirst();
        return account.getUsername();
    }

    @SuppressWarnings("unchecked")
    static <T extends Fragment> T open(MainActivity activity, int navItem) {
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Calls the activity's navigation handler directly instead of opening the drawer and
        // tapping.
        activity.onNavigationItemSelected(nav.getMenu().findItem(navItem));
        ShadowLooper.idleMainLooper();
        // The cast is unchecked, so a wrong T fails only where the caller uses the result.
        return (T) shown(activity);
    }

    /** Shows a screen as the step before it does, handing on the account. */
    static <T extends Fragment> T host(MainActivity activity, T fragment, UserAccount account) {
        Bundle args = new Bundle();
        // Screens read the account under "userAccount", and the change screens get null here.
        args.putSerializable("userAccount", account);
        fragment.setArguments(args);
        app().replaceFragment(activity, (RxFragment) fragment, "TEST", true);
        ShadowLooper.idleMainLooper();
        return fragment;
    }

    /** Opens the FAQ from the drawer and goes back, so the screen shown before is built again. */
    static void leaveAndComeBack(MainActivity activity) {
        open(activity, R.id.nav_faq);
        // Back pops the FAQ, so the earlier screen's fragment creates its view again.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    static Fragment shown(MainActivity activity) {
        // The screen shown is whatever fragment sits in R.id.container.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static <T extends Fragment> T waitForScreen(MainActivity activity, Class<T> type) {
        // It must also be resumed, so its view and listeners exist before the caller types or
        // taps.
        TestDevice.waitFor(() -> type.isInstance(shown(activity)) && shown(activity).isResumed());
        return type.cast(shown(activity));
    }

    /** A page of a fragment's ViewPager (sign-up tabs). */
    static <T extends Fragment> T child(Fragment parent, Class<T> type) {
        // Only pages already added to the child fragment manager are found, and any other type
        // ends in AssertionError.
        for (Fragment f : parent.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    static View view(Fragment f, int id) {
        return f.getView().findViewById(id);
    }

    static String text(Fragment f, int id) {
        return ((TextView) view(f, id)).getText().toString();
    }

    static List<String> texts(Fragment f, int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(text(f, id));
        }
        return texts;
    }

    /** The error shown by each input layout, null for none. */
    static List<String> errors(Fragment f, int... layoutIds) {
        List<String> errors = new ArrayList<>();
        for (int id : layoutIds) {
            CharSequence error = ((TextInputLayout) view(f, id)).getError();
            // Null for no error, so the list compares directly with msgs(0).
            errors.add(error == null ? null : error.toString());
        }
        return errors;
    }

    /** The strings of the given ids, null for 0. */
    static List<String> msgs(int... stringIds) {
        List<String> msgs = new ArrayList<>();
        for (int id : stringIds) {
            // A 0 becomes null, matching what errors() gives for a layout without an error.
            msgs.add(id == 0 ? null : string(id));
        }
        return msgs;
    }

    /** Types into fields: id, text, id, text, ... */
    static void fill(Fragment f, Object... idsAndTexts) {
        // The arguments must come in id/text pairs. Idling after each field lets watcher work,
        // such as the expiry formatting, finish before the next field is set.
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((EditText) view(f, (Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A tap: only an enabled view takes it. */
    static void tap(Fragment f, int id) {
        View v = view(f, id);
        // performClick calls the listener even on a disabled view, so this assertion keeps tests
        // to what a user could tap.
        assertTrue("enabled: " + v.getResources().getResourceEntryName(id), v.isEnabled());
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    static String string(int id) {
        return app().getString(id);
    }

    static void waitForToast(int id) {
        // Only the latest toast's text is compared, so an earlier toast with the same text also
        // matches until ShadowToast.reset.
        TestDevice.waitFor(() -> string(id).equals(ShadowToast.getTextOfLatestToast()));
    }
}
