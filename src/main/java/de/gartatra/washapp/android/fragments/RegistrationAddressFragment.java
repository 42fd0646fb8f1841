/*
 * Second registration step, which collects the customer type, company, name and address and passes
 * them on to the credit card step. The UserAccount from the previous step arrives in the arguments
 * and is handed to an AccountFormViewModel with text-change streams for company, first name and
 * last name plus the company/private radio group. The view model sends back a list of field
 * statuses, which set error texts and the Next button, and the chosen customer type, which
 * restyles the radio buttons and shows or hides the company field. On Next the typed values go
 * into the account, which is then passed as an argument to RegistrationCreditCardFragment.
 */
package de.gartatra.washapp.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jakewharton.rxbinding2.widget.RxRadioGroup;
import com.jakewharton.rxbinding2.widget.RxTextView;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.rest.response.UserAccount;
import de.gartatra.washapp.android.viewmodels.AccountFormViewModel;

import io.reactivex.Observable;

import java.util.ArrayList;

public class RegistrationAddressFragment extends RxFragment {
    public final static String TAG_FRAGMENT = "REGISTRATION_ADDRESS";

    private AccountFormViewModel mRegistrationViewModel;
    private WashAppApplication mWashApp;
    private RxAppCompatActivity mContext;
    /**
     * Index 0 is company, 1 first name, 2 last name; this order must match mRxInputs and
     * mArrayMessageErrors, because handleInputErrorStatus pairs them by position.
     */
    private ArrayList<TextInputLayout> mArrayInputLayouts;
    private ArrayList<CharSequence> mArrayMessageErrors;
    private EditText mInputCompany;
    private EditText mInputFirstname;
    private EditText mInputLastname;
    private EditText mInputStreet;
    private EditText mInputCityCode;
    private EditText mInputCity;
    private RadioGroup mRgCompanyPrivate;
    private RadioButton rbCompany;
    private RadioButton rbPrivate;
    private TextInputLayout mInputLayoutCompany;
    private TextInputLayout mInputLayoutFirstname;
    private TextInputLayout mInputLayoutLastname;
    /**
     * The view is kept in a field, so when the fragment returns from the back stack it reuses the
     * same widgets with their typed text and skips the lookups.
     */
    private View mView;
    private Button mBtnNext;
    private Observable<CharSequence> mRxCompany;
    private Observable<CharSequence> mRxFirstname;
    private Observable<CharSequence> mRxLastname;
    private Observable<Integer> mRxBtnSignUpSwitch;

    /**
     * Instantiates a new registration address fragment
     */
    public RegistrationAddressFragment() {
    }

    /**
     * New instance.
     *
     * @return the fragment
     */
    public static RegistrationAddressFragment newInstance(){
        RegistrationAddressFragment fragment = new RegistrationAddressFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mContext = (RxAppCompatActivity) getActivity();
        mWashApp = (WashAppApplication) mContext.getApplication();
        mWashApp.setActionBarSubtitle(mContext, getString(R.string.sign_up_address_title));

        Bundle bundle = this.getArguments();
        // The caller must put a Serializable UserAccount under "userAccount" in the arguments, as
        // RegistrationBasicFragment does; with no arguments, getArguments returns null and this
        // call fails.
        UserAccount userAccount = (UserAccount) bundle.getSerializable("userAccount");

        if(mView == null) {
            mView = inflater.inflate(R.layout.fragment_new_sign_up, container, false);

            mInputLayoutFirstname = mView.findViewById(R.id.input_layout_firstname);
            mInputLayoutLastname = mView.findViewById(R.id.input_layout_lastname);
            mInputLayoutCompany = mView.findViewById(R.id.input_layout_company);
            mInputFirstname = mView.findViewById(R.id.input_firstname);
            mInputLastname = mView.findViewById(R.id.input_lastname);
            mInputCompany = mView.findViewById(R.id.input_company);
            mInputStreet = mView.findViewById(R.id.input_street);
            mInputCityCode = mView.findViewById(R.id.input_city_code);
            mInputCity = mView.findViewById(R.id.input_city);
            mRgCompanyPrivate = mView.findViewById(R.id.rg_company_private);
            rbPrivate = mView.findViewById(R.id.rb_private);
            rbCompany = mView.findViewById(R.id.rb_company);
            mBtnNext = mView.findViewById(R.id.btn_next);

            setArrayMessageErrors();
        } else {
            mView.invalidate();
        }

        //Observable for each EditText
        if(mRxCompany == null) {
            mRxCompany = RxTextView.textChanges(mInputCompany);
        }
        if(mRxFirstname == null) {
            mRxFirstname = RxTextView.textChanges(mInputFirstname);
        }
        if(mRxLastname == null) {
            mRxLastname = RxTextView.textChanges(mInputLastname);
        }
        if(mRxBtnSignUpSwitch == null) {
            mRxBtnSignUpSwitch = RxRadioGroup.checkedChanges(mRgCompanyPrivate);
        }

        if(mRegistrationViewModel == null) {
            // The same company, first name, last name order as mRxInputs and the error messages.
            mArrayInputLayouts = new ArrayList<TextInputLayout>() {{

                add(mInputLayoutCompany);
                add(mInputLayoutFirstname);
                add(mInputLayoutLastname);
            }};

            ArrayList<Observable<CharSequence>> mRxInputs = new ArrayList<Observable<CharSequence>>() {{
                add(mRxCompany);
                add(mRxFirstname);
                add(mRxLastname);
            }};

            // userAccount is read on every call, but only the first call passes it in, because the
            // view model is built only once.
            mRegistrationViewModel = new AccountFormViewModel(this, mRxInputs, mRxBtnSignUpSwitch, userAccount);
            // Both subscriptions end at DESTROY, not at view destruction, which matches the view
            // being kept across back-stack returns.
            mRegistrationViewModel.getValidationResult().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe((list) -> {
                handleInputErrorStatus(list);
            });
            mRegistrationViewModel.getCustomerTypeResult().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe( integer -> {
                handleBtnSwitchStatus(integer);
            });
        }

        // A new listener replaces the previous one on each call; it reads the fields at click
        // time, not at creation.
        mBtnNext.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View view) {
                String company = mInputCompany.getText().toString();
                String firstname = mInputFirstname.getText().toString();
                String lastname = mInputLastname.getText().toString();
                String street = mInputStreet.getText().toString();
                String cityCode = mInputCityCode.getText().toString();
                String city = mInputCity.getText().toString();

                // Runs before getUserAccount below, so the account passed on already holds the
                // typed company, name and address.
                mRegistrationViewModel.updateUserAccount(company, firstname, lastname, street, cityCode, city);

                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before the fragment is replaced, so it does not stay open
                // over the credit card step.
                imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);

                RegistrationCreditCardFragment regitrationCreditCardFragment = RegistrationCreditCardFragment.newInstance();

                Bundle args = new Bundle();
                args.putSerializable("userAccount", mRegistrationViewModel.getUserAccount());
                regitrationCreditCardFragment.setArguments(args);

                mWashApp.replaceFragment(mContext, regitrationCreditCardFragment, RegistrationBasicFragment.TAG_FRAGMENT, true);
            }
        });

        return mView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.invalidate();
    }


    /**
     * Changes the status of the company and private buttons
     * @param btnSignUpSwitch value of the switch
     * - 1 => change company to active & private button to disable
     * - otherwise => change company to disable & private button to active
     */
    private void handleBtnSwitchStatus(Integer btnSignUpSwitch) {
        // Example: checkedChanges emits 1 → company styled as selected, company field shown and
        // Next disabled until a later status list enables it; any other value → private styled as
        // selected and the company field cleared and hidden. The Integer is unboxed for the
        // comparison.
        if(btnSignUpSwitch == 1) {
            // Set company button active & private button inactive
            rbCompany.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tab_selected));
            rbCompany.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_selected_text));

            rbPrivate.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tab_normal));
            rbPrivate.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_normal_text));

            // Make company field visible
            mInputLayoutCompany.setVisibility(View.VISIBLE);

            // Disable next button
            mBtnNext.setEnabled(false);
        } else {
            // Set private button active & company button inactive
            rbPrivate.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tab_selected));
            rbPrivate.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_selected_text));

            rbCompany.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.tab_normal));
            rbCompany.setTextColor(ContextCompat.getColor(getContext(), R.color.tab_normal_text));

            // Insert empty string in company field
            mInputCompany.setText("");
            // Hide company field
            mInputLayoutCompany.setVisibility(View.GONE);
        }
    }

    /**
     * Handles the final result of having the each field valid / empty / error
     * @param statuses Flags
     * - 2 => Valid => Remove error message for corresponding field
     * - 0 => Empty => Remove error message for corresponding field
     * - any other value => Error => show error message for corresponding field
     */
    private void handleInputErrorStatus(ArrayList<Integer> statuses){
        // enableNext stays false unless the last entry of statuses is 2, whatever the per-field
        // entries are.
        boolean enableNext = false;

        // Only the first three entries are read, one per layout. Example: statuses starting [0, 2,
        // 1] clear the company and first name errors and show the last name message.
        for(int i=0; i<mArrayInputLayouts.size(); i++) {
            // VALID or EMPTY => Remove message error
            if(statuses.get(i) == 2 || statuses.get(i) == 0) {
                mArrayInputLayouts.get(i).setError(null);
            } else {  // ERROR => Apply message error
                mArrayInputLayouts.get(i).setError(mArrayMessageErrors.get(i));
            }
        }

        // Check if the form is completely valid to enable the next button
        if(statuses.get(statuses.size()-1) == 2) {
            enableNext = true;
        }

        mBtnNext.setEnabled(enableNext);
    }

    private void setArrayMessageErrors() {
        // Messages in the same company, first name, last name order as mArrayInputLayouts; called
        // once, when the view is first inflated.
        mArrayMessageErrors = new ArrayList<CharSequence>(){{
            add(getString(R.string.err_msg_company));
            add(getString(R.string.err_msg_firstname));
            add(getString(R.string.err_msg_lastname));
        }};
    }
}
