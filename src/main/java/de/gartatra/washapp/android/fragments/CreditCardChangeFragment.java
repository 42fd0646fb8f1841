/*
 * Collects a credit card either from three typed fields or from a card.io scan, and both routes
 * end in PaymentCardViewModel.handleScanIntent, with a typed card wrapped as a scan result Intent.
 * The view model is fed the three textChanges streams and answers through four subjects. Form
 * validity toggles Save, a field error bit mask sets each TextInputLayout error, and formatted
 * text rewrites the expiry field. A result code closes the progress dialog and decides between
 * leaving the screen and re-enabling input. All four subscriptions end at the fragment's DESTROY
 * event, and onPause resets the view model.
 */
package de.gartatra.washapp.android.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import de.gartatra.washapp.android.utils.CardIOHelper;
import de.gartatra.washapp.android.viewmodels.PaymentCardViewModel;

import io.card.payment.CardIOActivity;
import io.card.payment.CreditCard;
import io.reactivex.Observable;

import java.util.ArrayList;

/**
 * Changes the credit card of the signed-in account: the card is typed or scanned, checked by the
 * payment provider and stored with the backend and in the user settings by PaymentCardViewModel.
 */
public class CreditCardChangeFragment extends RxFragment {

    /**
     * Request code of the card.io scan.
     */
    private static final int SCAN_REQUEST_CODE = 512;

    private EditText mInputCardNumber;
    private EditText mInputExpireDate;
    private EditText mInputCVC;
    private TextInputLayout mInputLayoutCardNumber;
    private TextInputLayout mInputLayoutExpireDate;
    private TextInputLayout mInputLayoutCVC;
    private Button mBtnScanCard;
    private Button mBtnSave;

    /**
     * Index i of mArrayInputLayouts and mArrayMessageErrors belongs to field error bit i;
     * handleInputErrorStatus walks both by that index.
     */
    private ArrayList<TextInputLayout> mArrayInputLayouts;
    private ArrayList<String> mArrayMessageErrors;

    /**
     * Created in onCreateView; shown by both the save click and a returned scan, and hidden in
     * handleResult.
     */
    private ProgressDialog mProgressDialog;

    private PaymentCardViewModel mCardViewModel;

    /**
     * Application object cached for the action bar subtitle and the progress dialog.
     */
    private WashAppApplication mWashApp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_credit_card_change, container, false);

        // Set CustomActionBar
        mWashApp = (WashAppApplication) getActivity().getApplication();
        mWashApp.setActionBarSubtitle((RxAppCompatActivity) getActivity(), getString(R.string.creditcard_change));

        // Activate ProgressDialog
        mProgressDialog = mWashApp.showProgressDialog(getContext());

        // Fragment components
        mInputCardNumber = (EditText) view.findViewById(R.id.input_card_number);
        mInputExpireDate = (EditText) view.findViewById(R.id.input_expire_date);
        mInputCVC = (EditText) view.findViewById(R.id.input_cvc);
        mInputLayoutCardNumber = (TextInputLayout) view.findViewById(R.id.input_layout_card_number);
        mInputLayoutExpireDate = (TextInputLayout) view.findViewById(R.id.input_layout_expire_date);
        mInputLayoutCVC = (TextInputLayout) view.findViewById(R.id.input_layout_cvc);
        mBtnScanCard = (Button) view.findViewById(R.id.btn_card_scan);
        mBtnSave = (Button) view.findViewById(R.id.btn_save_card);

        // The order card number, expiry, CVC matches the view model's field error bits 0, 1 and 2
        mArrayInputLayouts = new ArrayList<TextInputLayout>() {{
            add(mInputLayoutCardNumber);
            add(mInputLayoutExpireDate);
            add(mInputLayoutCVC);
        }};
        mArrayMessageErrors = new ArrayList<String>() {{
            add(getString(R.string.enter_valid_credit_card));
            add(getString(R.string.enter_valid_expire_date));
            add(getString(R.string.enter_valid_cvc));
        }};

        // textChanges emits on every text change, including the rewrites done by
        // handleFormatExpireDate.
        ArrayList<Observable<CharSequence>> fields = new ArrayList<Observable<CharSequence>>() {{
            add(RxTextView.textChanges(mInputCardNumber));
            add(RxTextView.textChanges(mInputExpireDate));
            add(RxTextView.textChanges(mInputCVC));
        }};

        // Created anew on every onCreateView, and the subscriptions below attach to that instance.
        mCardViewModel = new PaymentCardViewModel(this, fields);
        mCardViewModel.getResultSubject().compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe((Integer result) -> handleResult(result));
        mCardViewModel.getFormValidSubject().compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe((Boolean valid) -> mBtnSave.setEnabled(valid));
        mCardViewModel.getFieldErrorSubject().compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe((Integer errors) -> handleInputErrorStatus(errors));
        mCardViewModel.getFormattedSubject().compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribe((String text) -> handleFormatExpireDate(text));

        // Save stays disabled until the form validity subject emits true.
        mBtnSave.setEnabled(false);
        mBtnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both buttons are disabled while the card is processed; on failure handleResult
                // re-enables the scan button, and for a server error it also re-enables Save from
                // the current form state.
                mProgressDialog.show();
                mBtnSave.setEnabled(false);
                mBtnScanCard.setEnabled(false);

                // Hide the softkeyboard before further processing
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                // view is the inflated root captured by this listener; its window token identifies
                // the window whose keyboard is hidden.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                // The typed card takes the shape of a card.io result; the button is enabled only
                // for a valid form, so the expiry reads as MM/YY.
                String[] expDate = mInputExpireDate.getText().toString().split("/");
                CreditCard creditCard = new CreditCard();
                creditCard.cardNumber = mInputCardNumber.getText().toString();
                creditCard.expiryMonth = Integer.valueOf(expDate[0]);
                // The two-digit year is moved into the 2000s: "07/27" gives month 7 and year 2027.
                creditCard.expiryYear = Integer.valueOf(expDate[1]) + 2000;
                creditCard.cvv = mInputCVC.getText().toString();
                Intent data = new Intent();
                data.putExtra(CardIOActivity.EXTRA_SCAN_RESULT, creditCard);
                // From here the typed card follows the same path as a real scan result in
                // onActivityResult.
                mCardViewModel.handleScanIntent(data);
            }
        });

        mBtnScanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getActivity());
                builder.setTitleId(R.string.account_change_creditcard_title);
                builder.setMessageId(R.string.account_change_creditcard_message);
                // Only the positive button disables the scan button and starts the scan.
                builder.setPositiveListener(android.R.string.ok, (button, data) -> {
                    mBtnScanCard.setEnabled(false);
                    // The result arrives in onActivityResult under SCAN_REQUEST_CODE.
                    startActivityForResult(CardIOHelper.createScanIntent(getActivity()), SCAN_REQUEST_CODE);
                });
                builder.show();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan only enables the scan button again
        if (data != null && requestCode == SCAN_REQUEST_CODE) {
            mProgressDialog.show();
            mBtnSave.setEnabled(false);
            mCardViewModel.handleScanIntent(data);
        } else {
            // Anything else, including another request code, only re-enables scanning; Save keeps
            // its state.
            mBtnScanCard.setEnabled(true);
        }
    }

    @Override
    public void onPause() {
        // Important for ReactiveX
        mCardViewModel.reset();

        super.onPause();
    }

    /**
     * 1: the card is stored, back to the account; 0: the card was refused; -1: no answer.
     */
    private void handleResult(Integer result) {

        // A code other than -1, 0 or 1 shows an empty toast and is handled below like -1.
        String message = "";

        mProgressDialog.hide();

        switch (result) {
            case -1:
                message = getString(R.string.server_error);
                break;
            case 0:
                message = getString(R.string.register_credit_card_invalid);
                break;
            case 1:
                message = getString(R.string.new_creditcard_set_ok);
                break;
        }

        // Show Toast message to the user
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

        if (result == 1) {
            // Success returns to the previous back stack entry instead of staying on the form.
            getFragmentManager().popBackStack();
        } else {
            mBtnScanCard.setEnabled(true);

            // A refused card is entered again
            if (result == 0) {
                // The emptied text passes through the three textChanges streams to the view model.
                mInputCardNumber.requestFocus();
                mInputCardNumber.setText("");
                mInputExpireDate.setText("");
                mInputCVC.setText("");
            } else {
                // Save follows the typed fields again; a scanned card leaves them empty.
                mCardViewModel.getFormValidSubject().take(1).subscribe(valid -> mBtnSave.setEnabled(valid));
            }
        }
    }

    /**
     * Each layout i shows its message when bit i of errors is set and is cleared otherwise: errors
     * 5, binary 101, marks the card number and CVC and clears the expiry error.
     */
    private void handleInputErrorStatus(Integer errors) {
        for (int i = 0; i < mArrayInputLayouts.size(); i++) {
            if ((errors & (1 << i)) != 0) {
                mArrayInputLayouts.get(i).setError(mArrayMessageErrors.get(i));
            } else {
                mArrayInputLayouts.get(i).setError(null);
            }
        }
    }

    /**
     * Clearing and then appending leaves exactly the formatted text; both edits emit on the expiry
     * field's textChanges stream, which feeds the view model again.
     */
    private void handleFormatExpireDate(String text) {
        mInputExpireDate.setText("");
        mInputExpireDate.append(text);
    }
}
