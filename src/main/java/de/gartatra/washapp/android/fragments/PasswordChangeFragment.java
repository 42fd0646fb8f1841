/*
 * Lets the user change their password. Three password fields feed RxBinding text streams into a
 * ChangePasswordViewModel, which reports back on three streams. The form-valid stream enables or
 * disables the submit button. The field-status bitmask sets or clears error text on each
 * TextInputLayout. The result code hides the progress dialog, shows a toast, and then either
 * leaves the screen or clears the form for a retry. A click sends the old and first new password
 * through the view model, and reset is called after each result and on every pause.
 */
package de.gartatra.washapp.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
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
import de.gartatra.washapp.android.rest.response.ChangePassword;
import de.gartatra.washapp.android.viewmodels.ChangePasswordViewModel;

import io.reactivex.Observable;

import java.util.ArrayList;

public class PasswordChangeFragment extends RxFragment{

    public static final String TAG_FRAGMENT = "PASSWORDCHANGE";

    private EditText mPasswordOld;
    private EditText mPasswordNew1;
    private EditText mPasswordNew2;
    private Observable<CharSequence> mRxPasswordOld;
    private Observable<CharSequence> mRxPasswordNew1;
    private Observable<CharSequence> mRxPasswordNew2;
    private TextInputLayout mInputLayoutPasswordOld;
    private TextInputLayout mInputLayoutPasswordNew1;
    private TextInputLayout mInputLayoutPasswordNew2;
    private Button mSetNewPassword;

    /**
     * Both lists hold the three fields in the same order (old, new, repeat), so bit i of the
     * field-status bitmask addresses the same field in each; handleInputErrorStatus depends on
     * this matching order.
     */
    private ArrayList<Observable<CharSequence>> mRxArrayInputFields;
    private ArrayList<TextInputLayout> mArrayInputLayouts;

    private ProgressDialog mProgressDialog;
    private View mView;

    /**
     * Built only once per fragment instance, so its three output streams are subscribed once and
     * later onCreateView calls reuse those subscriptions together with the kept view.
     */
    private ChangePasswordViewModel mPasswordChangeViewModel;

    private WashAppApplication mWashApp;

    public static PasswordChangeFragment newInstance() {
        return  new PasswordChangeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        // The view is kept across back-stack returns, because the text streams and the view model
        // below are built once, for its fields.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_password_change, container, false);
        }
        View view = mView;

        // Set CustomActionBar
        mWashApp = (WashAppApplication) getActivity().getApplication();
        mWashApp.setActionBarSubtitle((RxAppCompatActivity) getActivity(),getString(R.string.password_change));

        // Activate ProgressDialog
        mProgressDialog = mWashApp.showProgressDialog(getContext());

        // Fragment components
        mPasswordOld = (EditText) view.findViewById(R.id.et_password_old);
        mPasswordNew1 = (EditText) view.findViewById(R.id.et_password_new1);
        mPasswordNew2 = (EditText) view.findViewById(R.id.et_password_new2);

        mSetNewPassword = (Button) view.findViewById(R.id.bt_set_password);

        mInputLayoutPasswordOld = (TextInputLayout) view.findViewById(R.id.input_layout_password_old);
        mInputLayoutPasswordNew1 = (TextInputLayout) view.findViewById(R.id.input_layout_password_new1);
        mInputLayoutPasswordNew2 = (TextInputLayout) view.findViewById(R.id.input_layout_password_new2);

        // Because the view is reused, these EditText objects are the same ones each time, so a
        // stream built on the first pass still follows the field now shown.
        if (mRxPasswordOld == null) {
            mRxPasswordOld = RxTextView.textChanges(mPasswordOld);
        }
        if (mRxPasswordNew1 == null) {
            mRxPasswordNew1 = RxTextView.textChanges(mPasswordNew1);
        }
        if (mRxPasswordNew2 == null) {
            mRxPasswordNew2 = RxTextView.textChanges(mPasswordNew2);
        }

        // ArrayList with InputLayouts
        mArrayInputLayouts = new ArrayList<TextInputLayout>(){
            { add(mInputLayoutPasswordOld); add(mInputLayoutPasswordNew1); add(mInputLayoutPasswordNew2);
        }};

        // ArrayList with observable input fields
        mRxArrayInputFields = new ArrayList<Observable<CharSequence>>() {
            { add(mRxPasswordOld); add(mRxPasswordNew1); add(mRxPasswordNew2);
        }};

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        // ChangePasswordViewModel
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        // Create a new PasswordChange View Model & Observe ViewModel
        if (mPasswordChangeViewModel == null) {
            // The view model keeps the lists passed on this first pass; lists rebuilt on later
            // passes hold the same streams and layouts, so both stay consistent.
            mPasswordChangeViewModel = new ChangePasswordViewModel(this, mRxArrayInputFields);
            // bindUntilEvent(DESTROY) ends each subscription when the fragment itself is
            // destroyed, not when its view is, so the subscriptions survive back-stack returns
            // along with the kept view.
            mPasswordChangeViewModel.getChangeResult().compose(bindUntilEvent(FragmentEvent.DESTROY))
                    .subscribe((Integer c) -> {
                        handleResult(c);
                    } );
            mPasswordChangeViewModel.getFormValid().compose(bindUntilEvent(FragmentEvent.DESTROY))
                    .subscribe((Boolean c) -> {
                        handleButtonStatus(c);
                    } );
            mPasswordChangeViewModel.getFieldStatus().compose(bindUntilEvent(FragmentEvent.DESTROY))
                    .subscribe((Integer c) -> {
                        handleInputErrorStatus(c);
                    } );
        }

        // Set again on every onCreateView; setOnClickListener replaces the previous listener, so a
        // click runs only one handler.
        mSetNewPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Progress bar
                mProgressDialog.show();

                // Preparation of transmission data
                ChangePassword changePassword = new ChangePassword();
                // Only the old and the first new password go into the request; the repeat field
                // reaches the view model solely through its text stream.
                changePassword.setPasswordOld(mPasswordOld.getText().toString());
                changePassword.setPasswordNew(mPasswordNew1.getText().toString());

                // Disabled before sending so a second tap cannot start another request;
                // handleResult enables it again on failure, while on success the fragment leaves
                // the back stack.
                mSetNewPassword.setEnabled(false);

                // Hide the softkeyboard before further processing
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The window token comes from the kept root view captured in the local variable
                // above.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                mPasswordChangeViewModel.changePassword(changePassword);
            }
        });

        return view;
    }

    /**
     * Resets the view model on every pause, in addition to the reset after each result in
     * handleResult.
     */
    @Override
    public void onPause() {
        // Important for ReactiveX
        mPasswordChangeViewModel.reset();

        super.onPause();
    }

    /**
     * Maps the result code to a toast: -1 server error, 0 change refused, 1 success. Any other
     * value leaves the message empty and takes the failure branch below, which keeps the user on
     * this screen.
     */
    private void handleResult (Integer result) {

        String message = "";

        mProgressDialog.hide();

        switch (result) {
            case -1:
                message = getString(R.string.server_error);
                break;
            case 0:
                message = getString(R.string.new_passwort_set_error);
                break;
            case 1:
                message = getString(R.string.new_password_set_ok);
                break;
        }

        // Show Toast message to the user
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

        // On successful password change: return to the previous fragment
        if (result == 1) {
            // popBackStack only queues the pop, so the reset at the end of this method still runs
            // against this fragment's view model.
            getFragmentManager().popBackStack();
        } else {
            mSetNewPassword.setEnabled(true);

            // To enable the user to repeat the password change: clear password fields
            mPasswordOld.requestFocus();
            // Clearing all three fields emits empty text on each stream, which reaches the view
            // model like any typed change; focus on the old field puts the cursor where a retry
            // starts.
            mPasswordOld.setText("");
            mPasswordNew1.setText("");
            mPasswordNew2.setText("");
        }

        // Important for ReactiveX
        mPasswordChangeViewModel.reset();
    }

    /**
     * Receives each value of the form-valid stream; the click listener and handleResult also set
     * this button, so whichever call runs last decides its state.
     */
    private void handleButtonStatus (Boolean status) {
        mSetNewPassword.setEnabled(status);
    }

    /**
     * Decodes a bitmask. Bit i (0 to 2) marks the field at index i as invalid, and bit 7, checked
     * after the loop, replaces the message on the repeat field. Example: status 5 (binary 101)
     * shows the generic error on the old and repeat fields and clears the first new field. Status
     * 132 (128 + 4) ends with the second message on the repeat field.
     */
    private void handleInputErrorStatus(Integer status) {
        // The loop bound comes from the stream list but indexes the layout list; both hold three
        // entries.
        for(int i = 0; i < mRxArrayInputFields.size(); i++) {
            if ((status & ( 1 << i )) != 0) {
                // Set error message to specific TextInputLayout
                mArrayInputLayouts.get(i).setError(getActivity().getString(R.string.enter_valid_password));
            } else {
                // Set error message empty to specific TextInputLayout
                mArrayInputLayouts.get(i).setError(null);
            }
        }
        // Check for error of field 3
        if ((status & ( 1 << 7)) != 0) {
            // Set error message to fixed TextInputLayout for field 3
            mArrayInputLayouts.get(2).setError(getActivity().getString(R.string.entered_new_password_not_valid));
        }

    }
}
