/*
 * Shows the logged-in user's account screen with name, city, e-mail, a truncated card number and a
 * QR code image, plus rows that open the PIN, password, credit card and usage sub-screens.
 * onCreateView reads the account from the application's UserSettings and wires two view models
 * whose results arrive as Rx streams bound until the fragment's DESTROY event. The PIN-forgot flow
 * shows a progress dialog, sends a request, and later reports the integer result through
 * handlePinResult as a toast. onPause resets both view models, and onBackPressed, registered with
 * MainActivity, clears the whole back stack while the fragment is visible.
 */
package de.gartatra.washapp.android.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.MainActivity;
import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.listeners.OnBackPressedListener;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.rest.response.UserAccount;
import de.gartatra.washapp.android.viewmodels.CheckCodeViewModel;
import de.gartatra.washapp.android.viewmodels.PhotoViewModel;

/**
 * Account Fragment
 */
public class AccountFragment extends RxFragment implements OnBackPressedListener {

    /**
     * TAG_FRAGMENT
     */
    public static final String TAG_FRAGMENT = "MYACCOUNT";

    /**
     * Application Instance
     */
    private WashAppApplication mWashApp;

    /**
     * Activity context
     */
    private RxAppCompatActivity mContext;

    /**
     * User settings
     */
    private UserSettings mUs;

    /**
     * Name value
     */
    private TextView tvNameValue;

    /**
     * City value
     */
    private TextView tvCityValue;
    /**
     * These views are filled once in onCreateView from the UserAccount; later changes to the
     * settings are not reflected until the view is created again.
     */
    private TextView tvEmailValue;
    private TextView tvCreditCardValue;
    private ImageView ivQrCode;

    /**
     * Clickable rows; each one but the forgot-PIN row replaces this fragment with a sub-screen
     * through the application's replaceFragment.
     */
    private LinearLayout llPinChange;
    private LinearLayout llPasswordChange;
    private LinearLayout llCreditCardChange;
    private LinearLayout llPinForgotten;

    private LinearLayout llMyUsage;

    /**
     * Progress dialog
     */
    private ProgressDialog mProgressDialog;

    /**
     * Account/Qr code view model
     */
    private PhotoViewModel mAccountViewModel;

    /**
     * Pin Forgot View Model
     */
    private CheckCodeViewModel mPinForgotViewModel;

    /**
     * create new instance
     * @return AccountFragment instance
     */
    public static AccountFragment newInstance() {
        return new AccountFragment();
    }

    /**
     * The activity is cast to both RxAppCompatActivity and MainActivity, so this fragment can only
     * be hosted by MainActivity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Activity context
        mContext = (RxAppCompatActivity) getActivity();

        // Put onBackPressed under control
        ((MainActivity)mContext).setOnBackpressedListener(this);

        // Set application
        mWashApp = (WashAppApplication)mContext.getApplication();

        // Set action bar title
        mWashApp.setActionBarTitle(mContext, getString(R.string.menu_account));
        mWashApp.setActionBarSubtitle(mContext, "");

        // Create progress dialog
        mProgressDialog = mWashApp.showProgressDialog(getContext());

        // Inflate fragment xml layout
        View rootView = inflater.inflate(R.layout.fragment_account, container, false);

        // The account is read once here and used below to fill the name, city, e-mail and card
        // fields.
        mUs = mWashApp.getUserSettings();
        UserAccount userAccount = mUs.getUserAccount();

        // PIN forgot callback
        mPinForgotViewModel = new CheckCodeViewModel(this);
        // Binding until DESTROY ends the subscription with the fragment, so a late server answer
        // cannot reach handlePinResult after the fragment is gone.
        mPinForgotViewModel.getResult()
                .compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe((Integer result) -> {
                    handlePinResult(result);
                });

        llPinForgotten = rootView.findViewById(R.id.ll_forgot_pin);

        tvNameValue = rootView.findViewById(R.id.tv_name_value);
        tvCityValue = rootView.findViewById(R.id.tv_city_value);
        tvEmailValue = rootView.findViewById(R.id.tv_email_value);
        tvCreditCardValue = rootView.findViewById(R.id.tv_creditcard_value);
        ivQrCode = rootView.findViewById(R.id.iv_qrcode);

        llPinChange = rootView.findViewById(R.id.ll_change_pin);
        llPasswordChange = rootView.findViewById(R.id.ll_change_password);

        llMyUsage = rootView.findViewById(R.id.ll_my_usage);

        // Account view model
        mAccountViewModel = new PhotoViewModel(this, getResources(), mUs.getQrCacheFile());
        // The subscription is set up before loadPhoto is called below, so a drawable emitted as a
        // result of that call already has a subscriber waiting to pass it to showQrCode.
        mAccountViewModel.getDrawableSubject()
                .compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe((Drawable drawable) -> {
                    showQrCode(drawable);
                });

        // Load photo
        mAccountViewModel.loadPhoto();

        // Fill in account data
        tvNameValue.setText(mAccountViewModel.buildFullName(mUs));
        // City and e-mail come straight from the account, while the full name is assembled by the
        // view model from the settings.
        tvCityValue.setText(userAccount.getOrt());
        tvEmailValue.setText(userAccount.getUsername());
        tvCreditCardValue.setText(userAccount.getTruncatedCardNumber());

        llMyUsage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each row pushes its sub-screen under a fixed tag string; the tags here are
                // MYUSAGES, PINCHANGE, PASSWORDCHANGE and CREDITCARDCHANGE.
                mWashApp.replaceFragment(
                        (RxAppCompatActivity)getActivity(),
                        new MyUsagesFragment(),
                        "MYUSAGES",
                        true);
            }
        });

        llPinForgotten.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the request and hidden again in handlePinResult when
                // the result arrives.
                mProgressDialog.show();
                mPinForgotViewModel.sendRequest();
            }
        });

        llPinChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWashApp.replaceFragment(
                        (RxAppCompatActivity)getActivity(),
                        new PinChangeFragment(),
                        "PINCHANGE",
                        true);
            }
        });

        llPasswordChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWashApp.replaceFragment(
                        (RxAppCompatActivity)getActivity(),
                        new PasswordChangeFragment(),
                        "PASSWORDCHANGE",
                        true);
            }
        });

        // This row is looked up here rather than with the other views; its listener works the same
        // way as the others.
        llCreditCardChange = rootView.findViewById(R.id.ll_change_creditcard);
        llCreditCardChange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWashApp.replaceFragment(
                        (RxAppCompatActivity)getActivity(),
                        new CreditCardChangeFragment(),
                        "CREDITCARDCHANGE",
                        true);
            }
        });

        // Required so that onPrepareOptionsMenu below is called and can toggle the logout item.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Both view models are reset before pausing, clearing their subscribers as showQrCode and
     * handlePinResult also do after each result.
     */
    @Override
    public void onPause() {
        mAccountViewModel.reset();
        mPinForgotViewModel.reset();
        super.onPause();
    }

    /**
     * Maps the request result to a toast: -1 gives the server error text, 0 the send error, 1 the
     * success text. For example, a result of 1 hides the dialog and shows new_pin_send_ok. Any
     * other value leaves the message empty and shows an empty toast. The view model is reset
     * afterwards.
     */
    private void handlePinResult(Integer result) {

        mProgressDialog.hide();

        String message = "";

        switch (result) {

            case -1:
                message = getString(R.string.server_error);
                break;

            case 0:
                message = getString(R.string.new_pin_send_error);
                break;

            case 1:
                message = getString(R.string.new_pin_send_ok);
                break;
        }

        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

        mPinForgotViewModel.reset();
    }

    /**
     * Puts the loaded QR drawable into its view and then resets the view model, so only this one
     * image is taken per load.
     */
    private void showQrCode(Drawable drawable) {
        ivQrCode.setImageDrawable(drawable);

        // Clear subscriber
        mAccountViewModel.reset();
    }

    /**
     * Assumes the menu holds an item with id logout; its visibility follows the login state on
     * each menu preparation.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {

        // Show logout item only if logged in
        super.onPrepareOptionsMenu(menu);
        MenuItem loggItem = menu.findItem(R.id.logout);

        loggItem.setVisible(mUs.isLoggedIn());
    }

    /**
     * Returns:
     * true  - execution in fragment hierarchy stopped, no propagation to activity
     * false - continue execution of menu item selection in activity
     * @return true if the back press was handled here
     */
    @Override
    public boolean onBackPressed() {

        // When another fragment is on screen, returning false lets the activity handle the back
        // press.
        if (!isVisible()) {
            return false;
        }

        // Passing null with POP_BACK_STACK_INCLUSIVE pops every entry on the back stack at once,
        // not only the top one.
        getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        return true;
    }
}
