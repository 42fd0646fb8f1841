/*
 * First registration step, which takes email, password and repeated password, checks them as the
 * user types and asks the server whether the email can be used. Text-change streams for the three
 * inputs go to a RegisterViewModel, whose status list drives the error texts and the Next button.
 * Next shows a progress dialog, disables the button and calls register. handleResult then either
 * opens RegistrationAddressFragment with the view model's user in the arguments or shows a toast,
 * and resets the view model. The action bar subtitle is set when the fragment becomes visible, not
 * in onCreateView.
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
import android.widget.Toast;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.rest.response.CheckEmail;
import de.gartatra.washapp.android.utils.ApiResult;
import de.gartatra.washapp.android.viewmodels.RegisterViewModel;

import io.reactivex.Observable;

import java.util.ArrayList;

public class RegistrationBasicFragment extends RxFragment {
    public final static String TAG_FRAGMENT = "REGISTRATION_BASIC";

    private RegisterViewModel mRegistrationBasicViewModel;
    private WashAppApplication mWashApp;
    private RxAppCompatActivity mContext;
    private ArrayList<TextInputLayout> mArrayInputLayouts;
    private ArrayList<CharSequence> mArrayMessageErrors;
    /**
     * Replaced on every onCreateView; shown by the Next click and hidden in handleResult.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Kept across onCreateView calls, so a return from the back stack reuses the widgets and their
     * typed text.
     */
    private View mView;

    private Button btnNext;
    private TextInputLayout inputLayoutEmail;
    private TextInputLayout inputLayoutPassword;
    private TextInputLayout inputLayoutRepeatPassword;
    private EditText inputEmail;
    private EditText inputPassword;
    private EditText inputRepeatPassword;
    private Observable<CharSequence> mRxEmail;
    private Observable<CharSequence> mRxPassword;
    private Observable<CharSequence> mRxRepeatPassword;

    /**
     * Instantiates a new registration basic fragment
     */
    public RegistrationBasicFragment() {
    }

    /**
     * New instance
     *
     * @return the fragment
     */
    public static RegistrationBasicFragment newInstance() {
        RegistrationBasicFragment fragment = new RegistrationBasicFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = (RxAppCompatActivity) getActivity();
        mWashApp = (WashAppApplication) mContext.getApplication();

        mProgressDialog = mWashApp.showProgressDialog(getContext());

        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_new_sign_up_login, container, false);
        // Lookups and error texts run only on the first inflate; later calls use the cached
        // fields.
        btnNext = mView.findViewById(R.id.btn_next);
        inputLayoutEmail = mView.findViewById(R.id.input_layout_email);
        inputLayoutPassword = mView.findViewById(R.id.input_layout_password);
        inputLayoutRepeatPassword = mView.findViewById(R.id.input_layout_repeat_password);
        inputEmail = mView.findViewById(R.id.input_email);
        inputPassword = mView.findViewById(R.id.input_password);
        inputRepeatPassword = mView.findViewById(R.id.input_repeat_password);

        setArrayMessageErrors();
        }

        if(mRxEmail == null) {
            mRxEmail = RxTextView.textChanges(inputEmail);
        }
        if(mRxPassword == null) {
            mRxPassword = RxTextView.textChanges(inputPassword);
        }
        if(mRxRepeatPassword == null) {
            mRxRepeatPassword = RxTextView.textChanges(inputRepeatPassword);
        }

        if(mRegistrationBasicViewModel == null) {
            // Order is email, password, repeated password, the same as mRxInputs and
            // mArrayMessageErrors, because handleInputErrorStatus pairs them by index.
            mArrayInputLayouts = new ArrayList<TextInputLayout>() {{
                add(inputLayoutEmail);
                add(inputLayoutPassword);
                add(inputLayoutRepeatPassword);
            }};

            ArrayList<Observable<CharSequence>> mRxInputs = new ArrayList<Observable<CharSequence>>() {{
                add(mRxEmail);
                add(mRxPassword);
                add(mRxRepeatPassword);
            }};


            // Built once; both subscriptions end at DESTROY.
            mRegistrationBasicViewModel = new RegisterViewModel(this, mRxInputs);
            mRegistrationBasicViewModel.getFormStatuses().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe((list) -> {
                handleInputErrorStatus(list);
            });
            mRegistrationBasicViewModel.getRegisterResult().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe( result -> {
                handleResult(result);
            });
        }


        btnNext.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View view) {

                // Only email and password go to register; the repeated password has its effect
                // only through the status list that enables Next.
                mProgressDialog.show();
                String email = inputEmail.getText().toString();
                String password = inputPassword.getText().toString();

                // Disabled so a second tap cannot send another request; handleResult enables it
                // again whatever the outcome.
                btnNext.setEnabled(false);

                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);

                mRegistrationBasicViewModel.register(email, password);
            }
        });

        return mView;
    }

    @Override
    public void onPause() {
        // Needs the view model from onCreateView; reset also runs after each result in
        // handleResult.
        mRegistrationBasicViewModel.reset();
        super.onPause();
    }

    private void handleResult(ApiResult<CheckEmail> result) {
        mProgressDialog.hide();
        btnNext.setEnabled(true);

        if(!result.hasError()){
            // Example: valid=true, taken=false → address step; taken=true → "email taken" toast,
            // even when valid is false; valid=false, taken=false → "email invalid" toast.
            if(result.getData().isValid() && !result.getData().isTaken()) {
                RegistrationAddressFragment regitrationAddressFragment = RegistrationAddressFragment.newInstance();
                Bundle args = new Bundle();
                // The view model's user goes on under "userAccount", the key
                // RegistrationAddressFragment reads from its arguments.
                args.putSerializable("userAccount", mRegistrationBasicViewModel.getUser());
                regitrationAddressFragment.setArguments(args);

                mWashApp.replaceFragment(mContext, regitrationAddressFragment, TAG_FRAGMENT, true);

            } else if (result.getData().isTaken()){
                Toast.makeText(mContext, mContext.getString(R.string.register_login_error_email_taken), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(mContext, mContext.getString(R.string.register_login_error_email_invalid), Toast.LENGTH_LONG).show();
            }
        } else { //Error from server
            Toast.makeText(mContext, getActivity().getString(R.string.server_error), Toast.LENGTH_LONG).show();
        }

        // Runs after every outcome, including the server error branch.
        mRegistrationBasicViewModel.reset();
    }

    /**
     * Handles the final result of having the each field valid / empty / error
     * @param statuses Flags
     * - 2 => Valid => Remove error message for corresponding field
     * - 0 => Empty => Remove error message for corresponding field
     * - any other value => Error => show error message for corresponding field
     */
    private void handleInputErrorStatus(ArrayList<Integer> statuses){
        // enableNext is true only when the last entry of statuses is 2; the loop reads just the
        // first three entries, one per input layout.
        boolean enableNext = false;
        boolean valid;
        boolean isEmpty;

        for(int i=0; i<mArrayInputLayouts.size(); i++) {
            // Example: statuses starting [2, 0, 1] clear the email and password errors and show
            // the repeat password message.
            valid = (statuses.get(i) == 2);
            isEmpty = (statuses.get(i) == 0);

            //VALID or EMPTY => Remove message error
            if(valid || isEmpty) {
                mArrayInputLayouts.get(i).setError(null);
            } else { // ERROR => Apply message error
                mArrayInputLayouts.get(i).setError(mArrayMessageErrors.get(i));
            }
        }

        // Check if the form is completely valid to enable the next button
        if(statuses.get(statuses.size()-1) == 2) {
            enableNext = true;
        }

        btnNext.setEnabled(enableNext);
    }

    private void setArrayMessageErrors() {
        mArrayMessageErrors = new ArrayList<CharSequence>() {{
            // Message order matches mArrayInputLayouts; called only on the first inflate, when the
            // activity is attached.
            add(getActivity().getString(R.string.err_msg_email));
            add(getActivity().getString(R.string.err_msg_password));
            add(getActivity().getString(R.string.err_msg_repeat_password));
        }};
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser) {
            // The hint can be set before the fragment is attached, when getActivity is null; then
            // no subtitle is set.
            if (getActivity() != null){
                WashAppApplication mWashApp = (WashAppApplication) getActivity().getApplication();
                mWashApp.setActionBarSubtitle((RxAppCompatActivity) getActivity(), getString(R.string.sign_up_title));
            }

        }
    }
}
