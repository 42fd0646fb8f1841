/*
 * Runs the sign-in form: text changes from the email and password fields feed a LoginViewModel,
 * whose three result streams drive field enabling, error messages and the outcome of a login
 * attempt. The email result gates the password field, the password result gates the sign-up
 * button, and the login result either moves to the account screen or shows a toast. The view, the
 * text-change observables and the view model are kept in fields and built only once, so a view
 * rebuilt from the back stack keeps the same state and subscriptions, which all end at DESTROY.
 */
package de.gartatra.washapp.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.viewmodels.LoginViewModel;

import io.reactivex.Observable;

public class LoginFragment extends RxFragment {

    public static final String TAG_FRAGMENT = "LOGIN";

    private LoginViewModel      mLoginViewModel;

    private WashAppApplication  mWashApp;
    private RxAppCompatActivity mContext;
    private ProgressDialog      mProgressDialog;

    private Observable<CharSequence>     mRxEmail;
    private Observable<CharSequence>     mRxPassword;

    private TextInputLayout     inputLayoutEmail;
    private TextInputLayout     inputLayoutPassword;
    private EditText            inputEmail;
    private EditText            inputPassword;
    private Button              btnSignUp;

    private TextView mTvForgotPassword;

    private String mPassword;
    private View mView;

    public static LoginFragment newInstance() {
        return  new LoginFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = (RxAppCompatActivity)getActivity();
        mWashApp = ((WashAppApplication)mContext.getApplication());
        // A new progress dialog is obtained each time the view is built; the sign-up click shows
        // it and handleResult hides it.
        mProgressDialog = mWashApp.showProgressDialog(getContext());

        // The view is inflated only on the first call and returned again on later ones, so the
        // text already typed into the fields stays in place.
        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_login, container, false);
            inputLayoutEmail = (TextInputLayout) mView.findViewById(R.id.input_layout_email);
            inputLayoutPassword = (TextInputLayout) mView.findViewById(R.id.input_layout_password);
            inputEmail = (EditText) mView.findViewById(R.id.input_email);
            inputPassword = (EditText) mView.findViewById(R.id.input_password);
            btnSignUp = (Button) mView.findViewById(R.id.btn_signup);
            mTvForgotPassword = (TextView) mView.findViewById(R.id.tv_forgot_password);
        }

        if(mRxEmail == null)
            mRxEmail = RxTextView.textChanges(inputEmail);

        if(mRxPassword == null)
            mRxPassword =  RxTextView.textChanges(inputPassword);

        // Subscribing only when the view model is first created keeps one handler per stream;
        // subscribing on every onCreateView would run each handler once per rebuilt view.
        if(mLoginViewModel == null) {
            mLoginViewModel = new LoginViewModel(this, mRxEmail, mRxPassword);
            mLoginViewModel.getEmailResult().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe((integer) -> {
                handlePasswordStatus(integer);
            });

            mLoginViewModel.getPasswordResult().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe((integer) -> {
                handleButtonStatus(integer);
            });

            mLoginViewModel.getLoginResult().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe((integer) -> {
                handleResult(integer);
            });
        }

        // The button stays disabled until handleResult enables it again, which blocks a second
        // login while one is pending; the keyboard is hidden before the request starts.
        btnSignUp.setOnClickListener((view) -> {
            mProgressDialog.show();
            btnSignUp.setEnabled(false);
            final String email = inputEmail.getText().toString();
            mPassword = inputPassword.getText().toString();
            InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            mLoginViewModel.login(email, mPassword);
        });

        mTvForgotPassword.setOnClickListener((view) -> {

            mWashApp.replaceFragment(mContext, PasswordForgotFragment.newInstance(), "PASSWORDFORGOT", true);
        });

        return mView;
    }

    @Override
    public void onPause() {
        mLoginViewModel.reset();
        super.onPause();
    }

    /**
     * Maps the login result: -1 gives the server error text, 0 the login send error, and 1 opens
     * the account screen and then pops the back stack at once. Any other value keeps the empty
     * text and still shows it as a toast. The button is enabled again in every case.
     */
    private void handleResult(Integer addResult) {
        mProgressDialog.hide();
        String text = "";

        switch (addResult)
        {
            case -1:
                text = getString(R.string.server_error);
                break;
            case 0:
                text = getString(R.string.login_send_error);
                break;
            default:
                break;
        }

        btnSignUp.setEnabled(true);

        if(addResult == 1) {

            mWashApp.replaceFragment(mContext, AccountFragment.newInstance(), "MYACCOUNT", true);
            getFragmentManager().popBackStackImmediate();
        }
        else
            Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Handles the password result, where only 2 enables sign-up and 0 changes nothing beyond
     * disabling the button; e.g. 1 disables it and shows the password error, while 2 enables it
     * and turns the password error off.
     */
    private void handleButtonStatus(Integer integer) {
        boolean enabled = (integer == 2);
        btnSignUp.setEnabled(enabled);

        if(integer != 0) {
            if (!enabled) {
                inputLayoutPassword.setError(null);
                inputLayoutPassword.setError(getContext().getString(R.string.err_msg_password));

            } else {
                inputLayoutPassword.setErrorEnabled(false);
            }
        }
    }

    /**
     * Works like handleButtonStatus but for the password field: 2 enables it and turns the email
     * error off, any other non-zero value disables it, shows the email error and sets an empty
     * password error, and 0 only disables the field.
     */
    private void handlePasswordStatus(Integer integer) {
        boolean enabled = (integer == 2);
        inputPassword.setEnabled(enabled);

        if(integer != 0) {
            if (!enabled) {
                inputLayoutEmail.setError(null);
                inputLayoutEmail.setError(getContext().getString(R.string.err_msg_email));
                inputLayoutPassword.setError("");

            } else {
                inputLayoutEmail.setErrorEnabled(false);
            }
        }
    }

    /**
     * This hint can arrive before the fragment is attached, so the subtitle is set only when an
     * activity exists.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            if (getActivity() != null) {
                ((WashAppApplication) getActivity().getApplication()).setActionBarSubtitle((RxAppCompatActivity) getActivity(), getString(R.string.sign_in_title));
            }
        }
    }
}
