/*
 * Drives registration through a started MainActivity under Robolectric, one screen at a time,
 * using the Screens helpers to fill fields, tap buttons and wait for the next fragment or toast.
 * The main test passes through e-mail and password, address, credit card (typed, then scanned),
 * and PIN with terms. It ends on the account screen and then checks the local settings and the
 * backend's copy of the account. Two shorter tests cover the scan dialog after its activity is
 * recreated, and the backend's answers for a taken and a malformed address.
 */
package de.gartatra.washapp.android.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import de.gartatra.washapp.android.*;
import de.gartatra.washapp.android.fragments.*;
import de.gartatra.washapp.android.rest.response.*;
import de.gartatra.washapp.backend.WashBackend;
import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static de.gartatra.washapp.android.account.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Registration from the drawer's account item to a signed-in user on the account screen.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    @Before
    public void setUp() {
        TestDevice.prepare();
    }

    @Test
    public void registrationEndsSignedInOnAccountScreen() {
        MainActivity activity = start();
        Fragment basic = child(open(activity, R.id.nav_account), RegistrationBasicFragment.class);
        String email = newEmail();
        // Both password fields get the same value, so the basic step has no mismatch to report.
        fill(basic, R.id.input_email, email, R.id.input_password, "Sonne123", R.id.input_repeat_password, "Sonne123");
        tap(basic, R.id.btn_next);
        Fragment address = waitForScreen(activity, RegistrationAddressFragment.class);
        fill(address, R.id.input_firstname, "Erika", R.id.input_lastname, "Musterfrau",
                R.id.input_street, "Georgstr. 1", R.id.input_city_code, "30159", R.id.input_city, "Hannover");
        tap(address, R.id.btn_next);

        // a typed card the provider refuses clears the fields with a toast
        Fragment card = waitForScreen(activity, RegistrationCreditCardFragment.class);
        tap(card, R.id.btn_Ok);
        fill(card, R.id.input_card_number, "4111111111111112", R.id.input_expire_date, "1249", R.id.input_cvc, "123");
        // The expiry field inserts the slash itself: the four typed digits 1249 read back as
        // 12/49.
        assertEquals("12/49", text(card, R.id.input_expire_date));
        tap(card, R.id.btn_next);
        waitForToast(R.string.register_credit_card_invalid);
        // All three card fields are emptied, not only the number the provider refused.
        assertEquals(Arrays.asList("", "", ""), texts(card, R.id.input_card_number, R.id.input_expire_date, R.id.input_cvc));

        // card.io's result for a valid card leads on to the PIN
        tap(card, R.id.btn_card_scan);
        ((AlertDialogFragment) activity.getFragmentManager().findFragmentByTag("dialog")).getView()
                .findViewById(R.id.btn_positive).performClick();
        // The positive dialog button starts card.io for a result; the shadow hands back that
        // pending intent so a result can be fed to it.
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CardIOActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The fake scan carries the number, month 12, year 2049 and the CVC; postal code and
        // cardholder name are null.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(
                CardIOActivity.EXTRA_SCAN_RESULT, new CreditCard("4111111111111111", 12, 2049, "123", null, null)));

        Fragment pin = waitForScreen(activity, RegistrationPinFragment.class);
        fill(pin, R.id.input_pin, "13579", R.id.input_repeat_pin, "13579");
        // Matching PINs alone leave sign-up disabled until the terms are agreed.
        assertFalse(view(pin, R.id.btn_signup).isEnabled());
        tap(pin, R.id.tv_agb);
        Fragment terms = waitForScreen(activity, PrivacyAndAgbFragment.class);
        // The terms screen has to survive leaving the app and coming back, since its agree button
        // is tapped on the same fragment afterwards.
        leaveAndComeBack(activity);
        tap(terms, R.id.btn_agree);
        pin = waitForScreen(activity, RegistrationPinFragment.class);
        // Agreeing on the terms screen is what turns this switch on when the PIN screen returns.
        assertTrue(((SwitchCompat) view(pin, R.id.switch_compat)).isChecked());
        tap(pin, R.id.btn_signup);

        Fragment account = waitForScreen(activity, AccountFragment.class);
        // The card shows as twelve X followed by the last four digits, 1111, of the scanned number
        // 4111111111111111.
        assertEquals(Arrays.asList("Erika Musterfrau", "Hannover", email, "XXXXXXXXXXXX1111"), texts(account,
                R.id.tv_name_value, R.id.tv_city_value, R.id.tv_email_value, R.id.tv_creditcard_value));
        assertTrue(settings().isLoggedIn());
        assertEquals(Constants.AGB_VERSION, settings().getAgbVersion());
        // The account is read back from the backend using the e-mail and password as credentials.
        // The payment type comes from the scanned card, and the postal code 30159 comes from the
        // address step.
        UserAccount stored = api(email + ":Sonne123").getUserAccount().blockingFirst();
        assertEquals("VISA 30159", stored.getPaymentType() + " " + stored.getPlz());
    }

    /** The scan dialog rebuilt with its activity (e.g. after a rotation) has no listeners: it only closes. */
    @Test
    public void scanDialogRebuiltWithItsActivityCloses() {
        tap(host(start(), new RegistrationCreditCardFragment(), new UserAccount()), R.id.btn_card_scan);
        // Recreating rebuilds the activity, and the fragment manager restores the dialog fragment
        // without the listeners the card screen had set on it.
        controller.recreate();
        android.app.FragmentManager dialogs = controller.get().getFragmentManager();
        ((AlertDialogFragment) dialogs.findFragmentByTag("dialog")).getView().findViewById(R.id.btn_positive).performClick();
        // Dismissal runs as a fragment transaction; executing it here lets the tag lookup below
        // see the result.
        dialogs.executePendingTransactions();
        assertNull(dialogs.findFragmentByTag("dialog"));
    }

    @Test
    public void backendAnswersTakenAndInvalidAddresses() {
        MainActivity activity = start();
        Fragment signUp = open(activity, R.id.nav_account);
        Fragment basic = child(signUp, RegistrationBasicFragment.class);
        // This address already exists in the backend, so the next tap is answered with the taken
        // toast.
        fill(basic, R.id.input_email, WashBackend.SEEDED_EMAIL,
                R.id.input_password, "Sonne123", R.id.input_repeat_password, "Sonne123");
        tap(basic, R.id.btn_next);
        waitForToast(R.string.register_login_error_email_taken);

        // an address changed just before the tap goes to the backend as it stands
        ((EditText) view(basic, R.id.input_email)).setText("max@mustermann");
        // setText and performClick follow each other with no wait, so the request must use the
        // field's text at the moment of the click.
        view(basic, R.id.btn_next).performClick();
        waitForToast(R.string.register_login_error_email_invalid);
        // Neither error moves the flow on; the sign-up screen stays in the container.
        assertEquals(signUp, shown(activity));
    }
}
