/*
 * Collects the credit card for registration, either typed into three fields or scanned with
 * card.io, and hands it to a PaymentViewModel. onCreateView builds the view, the text-change
 * streams and the view model only once, then subscribes to three view model outputs until DESTROY:
 * validation status lists, reformatted expiry text and a success flag. The OK button swaps the
 * first panel for the form, and both Next and a finished scan go through setAndCheckCreditCard,
 * which disables the buttons. handleResult turns them back on and either moves to the PIN step
 * with the view model's account or clears the form.
 */
package de.gartatra.washapp.android.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TextInputLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.jakewharton.rxbinding2.widget.RxTextView;
import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.rest.response.UserAccount;
import de.gartatra.washapp.android.utils.CardIOHelper;
import de.gartatra.washapp.android.viewmodels.PaymentViewModel;

import io.card.payment.CreditCard;
import io.reactivex.Observable;

import java.util.ArrayList;

public class RegistrationCreditCardFragment extends RxFragment {

    public static final String TAG_FRAGMENT = "REGISTRATION_CREDITCARD";


    private RxAppCompatActivity mContext;
    /**
     * Error texts kept parallel to mArrayInputLayouts, so index i of one belongs to index i of the
     * other.
     */
    private ArrayList<String> mArrayMessageErrors;
    private ProgressDialog mProgressDialog;
    private Button mBtnOkStep1;
    private Button mBtnNext;
    private EditText mInputCardNumber;
    private EditText mInputExpireDate;
    private EditText mInputCVC;
    private Button mBtnScanCard;
    private TextInputLayout mInputLayoutCardNumber;
    private TextInputLayout mInputLayoutExpireDate;
    private TextInputLayout mInputLayoutCVC;
    private ArrayList<TextInputLayout> mArrayInputLayouts;
    private PaymentViewModel mRegistrationCreditCardViewModel;
    private WashAppApplication mWashApp;
    private Observable<CharSequence> mRxCardNumber;
    private Observable<CharSequence> mRxExpireDate;
    private Observable<CharSequence> mRxCVC;
    /**
     * Kept across onCreateView calls so that returning to this fragment reuses the same widgets,
     * typed text and listeners instead of inflating again.
     */
    private View mView;
    private RelativeLayout mRlStep1;
    private RelativeLayout mRlStep2;
    private Parcelable parcelable;


    public static RegistrationCreditCardFragment newInstance() {
        return new RegistrationCreditCardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an RxAppCompatActivity; any other activity makes this cast throw.
        mContext = (RxAppCompatActivity) getActivity();
        mWashApp = (WashAppApplication) mContext.getApplication();
        mWashApp.setActionBarSubtitle(mContext, getString(R.string.sign_up_credit_card_title));
        // The dialog is kept here, shown when Next is pressed and hidden in handleResult.
        mProgressDialog = mWashApp.showProgressDialog(getContext());
        // The arguments must carry a "userAccount" entry; it reaches the view model only when the
        // view model is first built below.
        UserAccount userAccount = (UserAccount) getArguments().getSerializable("userAccount");


        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_credit_card_reg, container, false);
            mRlStep1 = (RelativeLayout) mView.findViewById(R.id.step1);
            mRlStep2 = (RelativeLayout) mView.findViewById(R.id.step2);
            mBtnNext = (Button) mView.findViewById(R.id.btn_next);
            mBtnOkStep1 = (Button) mView.findViewById(R.id.btn_Ok);
            mInputCardNumber = (EditText) mView.findViewById(R.id.input_card_number);
            mInputExpireDate = (EditText) mView.findViewById(R.id.input_expire_date);
            mInputCVC = (EditText) mView.findViewById(R.id.input_cvc);
            mBtnScanCard = (Button) mView.findViewById(R.id.btn_card_scan);


            mInputLayoutCardNumber = (TextInputLayout) mView.findViewById(R.id.input_layout_card_number);
            mInputLayoutExpireDate = (TextInputLayout) mView.findViewById(R.id.input_layout_expire_date);
            mInputLayoutCVC = (TextInputLayout) mView.findViewById(R.id.input_layout_cvc);
            setButtonClickListeners(mView);
        }

        // Each stream is bound to the cached EditText, so creating it once matches the view being
        // inflated once.
        if (mRxCardNumber == null)
            mRxCardNumber = RxTextView.textChanges(mInputCardNumber);

        if (mRxExpireDate == null)
            mRxExpireDate = RxTextView.textChanges(mInputExpireDate);

        if (mRxCVC == null)
            mRxCVC = RxTextView.textChanges(mInputCVC);


        // Guarded so that a second onCreateView on the same instance does not build a new view
        // model or add duplicate subscriptions.
        if (mRegistrationCreditCardViewModel == null) {
            // The three lists share one order: index 0 card number, 1 expiry date, 2 CVC.
            // handleInputErrorStatus pairs status i with layout i and message i by this order.
            mArrayInputLayouts = new ArrayList<TextInputLayout>() {{
                add(mInputLayoutCardNumber);
                add(mInputLayoutExpireDate);
                add(mInputLayoutCVC);
            }};
            mArrayMessageErrors = new ArrayList<String>() {{
                // The outer this is needed because the code runs inside the initializer of an
                // anonymous ArrayList subclass.
                add(RegistrationCreditCardFragment.this.mContext.getString(R.string.enter_valid_credit_card));
                add(RegistrationCreditCardFragment.this.mContext.getString(R.string.enter_valid_expire_date));
                add(RegistrationCreditCardFragment.this.mContext.getString(R.string.enter_valid_cvc));
            }};

            ArrayList<Observable<CharSequence>> inputs = new ArrayList<Observable<CharSequence>>() {{
                add(mRxCardNumber);
                add(mRxExpireDate);
                add(mRxCVC);
            }};

            mRegistrationCreditCardViewModel = new PaymentViewModel(this, inputs, userAccount);

            mRegistrationCreditCardViewModel.getCardScanSuccess().compose(this.<Boolean>bindUntilEvent(FragmentEvent.DESTROY)).subscribe((Boolean b) -> {
                handleResult(b);
            });

            mRegistrationCreditCardViewModel.getValidationResult().compose(this.<ArrayList>bindUntilEvent(FragmentEvent.DESTROY)).subscribe((ArrayList list) -> {
                handleInputErrorStatus(list);
            });
            mRegistrationCreditCardViewModel.getExpiryText().compose(this.<String>bindUntilEvent(FragmentEvent.DESTROY)).subscribe((String text) ->
            {
                    handleFormatExpireDate(text);
                }
            );
        }
        return mView;
    }

    /**
     * The list must hold at least three entries. Example: [2, 1, 0, 2] clears the card number
     * error, shows the expiry message, clears the CVC error and enables Next.
     */
    private void handleInputErrorStatus(ArrayList<Integer> list) {
        // Status 2 and 0 show no error; the last entry decides whether the next button is enabled
        for (int i = 0; i < mArrayInputLayouts.size(); i++) {
            if (list.get(i) != 2 && list.get(i) != 0)
                mArrayInputLayouts.get(i).setError(mArrayMessageErrors.get(i));
            else
                mArrayInputLayouts.get(i).setError(null);
        }
        // Only a final status of 2 enables Next, so a final 0 shows no error yet keeps Next
        // disabled.
        mBtnNext.setEnabled(list.get(list.size() - 1) == 2 ? true : false);
    }

    /**
     * The view parameter is captured by the Next listener to get the window token for hiding the
     * keyboard.
     */
    private void setButtonClickListeners(View view) {
        mBtnOkStep1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mRlStep1.setVisibility(View.INVISIBLE);
                mRlStep2.setVisibility(View.VISIBLE);
            }
        });
        mBtnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mProgressDialog.show();
                // Disabled so that the same card is not submitted twice while it is being
                // processed.
                mBtnNext.setEnabled(false);
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                CreditCard creditCard = new CreditCard();
                // The expiry date is entered as month/two-digit year
                String[] expDate = mInputExpireDate.getText().toString().split("/");
                creditCard.expiryMonth = Integer.valueOf(expDate[0]);
                creditCard.expiryYear = Integer.valueOf(expDate[1]) + 2000;
                creditCard.cvv = mInputCVC.getText().toString();
                creditCard.cardNumber = mInputCardNumber.getText().toString();
                // Wrapping the typed card under card.io's scan result key lets manual entry reach
                // the view model through the same handleScanResult path as a real scan.
                Intent data = new Intent();
                data.putExtra(io.card.payment.CardIOActivity.EXTRA_SCAN_RESULT, creditCard);
                setAndCheckCreditCard(data);
            }
        });
        mBtnScanCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A confirmation dialog comes before the scanner; nothing is launched unless OK is
                // pressed.
                AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(mContext);
                builder.setTitleId(R.string.account_change_creditcard_title);
                builder.setMessageId(R.string.account_change_creditcard_message);
                builder.setPositiveListener(android.R.string.ok, (button, data) -> {
                    mBtnScanCard.setEnabled(false);
                    // Request code 512 is the one onActivityResult checks for.
                    startActivityForResult(CardIOHelper.createScanIntent(mContext), 512);
                });
                builder.show();
            }
        });
    }

    /**
     * A result with data for request 512 is checked; a result without data or with another code
     * only turns the scan button back on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && requestCode == 512)
            setAndCheckCreditCard(data);
        else
            mBtnScanCard.setEnabled(true);
    }

    /**
     * Both buttons stay off until handleResult receives the view model's verdict.
     */
    private void setAndCheckCreditCard(Intent data) {
        mBtnNext.setEnabled(false);
        mBtnScanCard.setEnabled(false);
        mRegistrationCreditCardViewModel.handleScanResult(data);
    }

    /**
     * Called for each success flag from the view model. True passes the view model's account, not
     * the argument copy, to the PIN fragment; false empties all three fields and shows a toast.
     */
    private void handleResult(Boolean b) {
        mProgressDialog.hide();
        mBtnNext.setEnabled(true);
        mBtnScanCard.setEnabled(true);
        if (b) {
            RegistrationPinFragment fragment = RegistrationPinFragment.newInstance();
            Bundle bundle = new Bundle();
            bundle.putSerializable("userAccount", mRegistrationCreditCardViewModel.getUserAccount());
            fragment.setArguments(bundle);
            mWashApp.replaceFragment(mContext, fragment, "REGISTRATION_BASIC", true);
        } else {
            mInputCardNumber.requestFocus();
            // Clearing the fields emits new text changes, so validation runs again on the empty
            // form.
            mInputCardNumber.setText("");
            mInputExpireDate.setText("");
            mInputCVC.setText("");
            Toast.makeText(mContext, getString(R.string.register_credit_card_invalid), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clearing and then appending places the cursor after the reformatted text.
     */
    private void handleFormatExpireDate(String text) {
        mInputExpireDate.setText("");
        mInputExpireDate.append(text);
    }
}
