/*
 * Requests a new password for an email address. The email field's text stream drives an
 * EmailCheckViewModel: its valid stream toggles the request button, and its status stream delivers
 * the outcome of checkEmail. A click shows the progress dialog, disables the button, hides the
 * keyboard and passes the typed address on. handleResult then hides the dialog, enables the button
 * again, shows a toast and pops back on success. Unlike the two change screens, the view, stream
 * and view model are rebuilt on every onCreateView.
 */
package de.gartatra.washapp.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.viewmodels.EmailCheckViewModel;

import io.reactivex.Observable;

public class PasswordForgotFragment extends RxFragment {

    public static final String TAG_FRAGMENT = "PASSWORDFORGOT";

    /**
     * The hosting activity, reassigned on each view creation; used for the action bar, the
     * keyboard service and the toast.
     */
    private RxAppCompatActivity mContext;
    private EmailCheckViewModel mPasswordForgotViewModel;
    private ProgressDialog mProgressDialog;

    private EditText mEmail;
    private Observable<CharSequence> mRxEmail;
    private Button mRequestPassword;

    private WashAppApplication mWashApp;


    public static PasswordForgotFragment newInstance () {
        return new PasswordForgotFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_password_forgot, container, false);

        // Set CustomActionBar
        mContext = (RxAppCompatActivity) getActivity();
        mWashApp = (WashAppApplication) mContext.getApplication();
        mWashApp.setActionBarTitle(mContext,getString(R.string.request_new_password));
        // Passing an empty subtitle replaces whatever subtitle was shown before.
        mWashApp.setActionBarSubtitle(mContext,"");

        // Activate ProgressDialog
        mProgressDialog = mWashApp.showProgressDialog(getContext());

        mEmail = (EditText) view.findViewById(R.id.et_email);

        mRequestPassword = (Button) view.findViewById(R.id.bt_requestPassword);

        // Each new view has a new email field, so its stream and the view model are built anew.
        mRxEmail = RxTextView.textChanges(mEmail);

        // Create a new PasswordForgotViewModel
        mPasswordForgotViewModel = new EmailCheckViewModel(this, mRxEmail);
        // These subscriptions end when the fragment is destroyed, not its view; every onCreateView
        // adds a new pair on the new view model.
        mPasswordForgotViewModel.getEmailStatus().compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe((Integer c) -> {
                    handleResult(c);
                });
        mPasswordForgotViewModel.getEmailValid().compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe((Boolean c) -> {
                    handleButtonStatus(c);
                });

        mRequestPassword.setOnClickListener((View v) -> {

                // Progress bar
                mProgressDialog.show();

                // Preparation of transmission data
                String email = mEmail.getText().toString();

                // Disabled so a second tap cannot send again while the request runs; handleResult
                // enables it again for every result code.
                mRequestPassword.setEnabled(false);

                // Hide the softkeyboard before further processing
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Uses the window token of the view inflated in this call.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                mPasswordForgotViewModel.checkEmail(email);

        });

        return view;
    }

    /**
     * Resets the view model on every pause, as handleResult also does after each outcome.
     */
    @Override
    public void onPause() {
        // Important for ReactiveX
        mPasswordForgotViewModel.reset();

        super.onPause();
    }

    /**
     * Result codes: -1 server error, 0 request failed, 1 sent. Any other value shows an empty
     * toast and stays on screen. The email field is not cleared, so the user can retry the same
     * address.
     */
    private void handleResult (Integer result) {

        String message = "";

        // Hide Progress bar
        mProgressDialog.hide();

        switch (result) {
            case -1:
                message = getString(R.string.server_error);
                break;
            case 0:
                message = getString(R.string.new_password_send_error);
                break;
            case 1:
                message = getString(R.string.new_password_send_ok);
                break;
        }

        mRequestPassword.setEnabled(true);

        // Show Toast message to the user
        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

        // On successful email transfer: return to the previous fragment
        if (result == 1) {
            // Only code 1 leaves the screen; the queued pop lets the reset below still run.
            getFragmentManager().popBackStack();
        }

        // Important for ReactiveX
        mPasswordForgotViewModel.reset();
    }

    private void handleButtonStatus(Boolean status) {
        mRequestPassword.setEnabled(status);
    }

}
