/*
 * Runs the last registration step: a PIN, its repetition and a terms switch, all wired as streams
 * into a RegistrationViewModel. The view model's validation lists set field errors and enable
 * sign-up, and its result codes pick a toast, with code 1 moving on to the account screen. Tapping
 * the terms text opens the privacy and terms screen, and an AgbAcceptedEvent arriving over
 * EventBus turns the switch on. The fragment is registered on EventBus only between onResume and
 * onPause. The view model is reset after every result and on every pause.
 */
package de.gartatra.washapp.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding2.widget.RxCompoundButton;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.events.AgbAcceptedEvent;
import de.gartatra.washapp.android.rest.response.UserAccount;
import de.gartatra.washapp.android.viewmodels.RegistrationViewModel;

import io.reactivex.Observable;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RegistrationPinFragment extends RxFragment {

    public static final String TAG_FRAGMENT = "REGISTRATION_PIN";

    private Button btnSignUp;
    private SwitchCompat btnAGB;
    private TextView tvAGB;
    private TextInputLayout inputLayoutPin;
    private TextInputLayout inputLayoutRepeatPin;
    private EditText inputPin;
    private EditText inputRepeatPin;
    private RxAppCompatActivity mContext;
    private ArrayList<TextInputLayout> mArrayInputLayouts;
    /**
     * Error texts parallel to mArrayInputLayouts: index 0 is the PIN, index 1 the repeated PIN.
     */
    private ArrayList<CharSequence> mArrayMessageErrors;
    private RegistrationViewModel mRegistrationPinViewModel;
    private Observable<CharSequence> mRxPin;
    private Observable<CharSequence> mRxRepeatPin;
    private Observable<Boolean> mRxAGB;
    private WashAppApplication mWashApp;
    private ProgressDialog mProgressDialog;
    /**
     * Cached so that coming back from the terms screen reuses the same widgets and entered text.
     */
    private View mView;
    private UserAccount mUserAccount;

    public static RegistrationPinFragment newInstance() {
        return new RegistrationPinFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = (RxAppCompatActivity) getActivity();
        mWashApp = (WashAppApplication) mContext.getApplication();
        mWashApp.setActionBarTitle(mContext, getString(R.string.sign_up_title));
        mWashApp.setActionBarSubtitle(mContext, getString(R.string.sign_up_pin_title));
        mProgressDialog = mWashApp.showProgressDialog(getContext());
        // Read on every onCreateView, unlike the view model, so register always gets the account
        // from the current arguments.
        mUserAccount = (UserAccount) getArguments().getSerializable("userAccount");

        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_registration_pin, container, false);
            btnSignUp = (Button) mView.findViewById(R.id.btn_signup);
            btnAGB = (SwitchCompat) mView.findViewById(R.id.switch_compat);
            inputLayoutPin = (TextInputLayout) mView.findViewById(R.id.input_layout_pin);
            inputLayoutRepeatPin = (TextInputLayout) mView.findViewById(R.id.input_layout_repeat_pin);
            inputPin = (EditText) mView.findViewById(R.id.input_pin);
            inputRepeatPin = (EditText) mView.findViewById(R.id.input_repeat_pin);
            tvAGB = (TextView) mView.findViewById(R.id.tv_agb);
            // The messages are built together with the view, so they exist before any validation
            // list arrives.
            setArrayMessageErrors();
        }

        if (mRxAGB == null)
            mRxAGB = RxCompoundButton.checkedChanges(btnAGB);

        if (mRxPin == null)
            mRxPin = RxTextView.textChanges(inputPin);

        if (mRxRepeatPin == null)
            mRxRepeatPin = RxTextView.textChanges(inputRepeatPin);


        // Built once per instance, so that returning from the back stack does not add a second
        // pair of subscriptions.
        if (mRegistrationPinViewModel == null) {
            mArrayInputLayouts = new ArrayList<TextInputLayout>() {{
                add(inputLayoutPin);
                add(inputLayoutRepeatPin);
            }};

            ArrayList<Observable<CharSequence>> inputs = new ArrayList<Observable<CharSequence>>() {{
                add(mRxPin);
                add(mRxRepeatPin);
            }};

            // The terms switch stream is passed apart from the text inputs, and its state
            // therefore has no entry in the error layouts.
            mRegistrationPinViewModel = new RegistrationViewModel(this, inputs, mRxAGB);

            mRegistrationPinViewModel.getValidationResult().compose(this.<ArrayList>bindUntilEvent(FragmentEvent.DESTROY)).subscribe((ArrayList list) -> {
                handleInputErrorStatus(list);
            });

            mRegistrationPinViewModel.getRegistrationResult().compose(this.<Integer>bindUntilEvent(FragmentEvent.DESTROY)).subscribe((Integer result) -> {
                handleResult(result);
            });
        }

        // Set on each onCreateView, which replaces the earlier listener on the same cached button.
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.show();
                String pin = inputPin.getText().toString();
                // Disabled until handleResult, so that a second tap cannot start another
                // registration.
                btnSignUp.setEnabled(false);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
                mRegistrationPinViewModel.register(pin, mUserAccount);
            }
        });

        // Opens the terms screen with "checkFromMain" set to false and this fragment's tag, after
        // clearing the subtitle.
        tvAGB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWashApp.setActionBarSubtitle(mContext, "");
                Bundle bundle = new Bundle();
                bundle.putBoolean("checkFromMain", false);

                PrivacyAndAgbFragment fragment = PrivacyAndAgbFragment.newInstance();
                fragment.setArguments(bundle);
                mWashApp.replaceFragment(mContext, fragment, TAG_FRAGMENT, true);
            }
        });
        return mView;
    }

    /**
     * Example: [1, 0, 2] shows the PIN message, clears the repeated PIN error and enables sign-up.
     */
    private void handleInputErrorStatus(ArrayList<Integer> list) {
        // Status 2 and 0 show no error; the last entry decides whether sign up is enabled
        for (int i = 0; i < mArrayInputLayouts.size(); i++) {
            if (list.get(i) != 2 && list.get(i) != 0)
                mArrayInputLayouts.get(i).setError(mArrayMessageErrors.get(i));
            else
                mArrayInputLayouts.get(i).setError(null);
        }
        btnSignUp.setEnabled(list.get(list.size() - 1) == 2 ? true : false);
    }

    /**
     * The order must match mArrayInputLayouts: PIN message first, repeated PIN message second.
     */
    private void setArrayMessageErrors() {
        mArrayMessageErrors = new ArrayList<CharSequence>() {{
            add(getString(R.string.enter_valid_pin));
            add(getString(R.string.entered_new_pin_not_valid));
        }};
    }

    /**
     * Code -1 maps to the server error text and 0 to the PIN error text. For other codes
     * resultText stays empty, and only 1 moves on to AccountFragment under the tag "MYACCOUNT".
     */
    private void handleResult(Integer result) {
        mProgressDialog.hide();
        String resultText = "";
        switch (result) {
            case -1:
                resultText = getString(R.string.server_error);
                break;
            case 0:
                resultText = getString(R.string.register_new_pin_set_error);
                break;
            default:
                break;
        }
        Toast.makeText(mContext, resultText, Toast.LENGTH_LONG).show();
        btnSignUp.setEnabled(true);
        if (result == 1)
            mWashApp.replaceFragment((RxAppCompatActivity) getActivity(), AccountFragment.newInstance(), "MYACCOUNT", true);
        // Reset runs for every result code, success included.
        mRegistrationPinViewModel.reset();
    }

    /**
     * Delivered on the main thread, so the switch can be changed directly, and the change reaches
     * the view model through mRxAGB.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AgbAcceptedEvent event) {
        btnAGB.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // EventBus rejects a second registration of the same subscriber, so the check keeps
        // repeated resumes safe.
        if (!EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        if (EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
        // Reset also runs on each pause, as well as after each result.
        mRegistrationPinViewModel.reset();
        super.onPause();
    }
}
