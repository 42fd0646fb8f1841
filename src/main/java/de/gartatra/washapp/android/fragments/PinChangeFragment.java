/*
 * Lets the user change their PIN, working the same way as the password change screen. Three PIN
 * fields feed text streams into a ChangePinViewModel. Its form-valid stream toggles the submit
 * button, its PIN-status bitmask sets or clears per-field errors, and its result stream ends a
 * request with a toast and either a back-stack pop or a cleared form. The view, streams and view
 * model are built once and reused when the fragment returns from the back stack.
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
import de.gartatra.washapp.android.rest.response.ChangePin;
import de.gartatra.washapp.android.viewmodels.ChangePinViewModel;

import io.reactivex.Observable;

import java.util.ArrayList;

public class PinChangeFragment extends RxFragment{

    public static final String TAG_FRAGMENT = "PINCHANGE";

    private EditText mPinOld;
    private EditText mPinNew1;
    private EditText mPinNew2;
    private Observable<CharSequence> mRxPinOld;
    private Observable<CharSequence> mRxPinNew1;
    private Observable<CharSequence> mRxPinNew2;
    private TextInputLayout mInputLayoutPinOld;
    private TextInputLayout mInputLayoutPinNew1;
    private TextInputLayout mInputLayoutPinNew2;
    private Button mSetNewPin;

    /**
     * Both lists keep the order old, new, repeat, so bit i of the PIN-status bitmask and index i
     * in each list refer to the same field.
     */
    private ArrayList<Observable<CharSequence>> mRxArrayInputFields;
    private ArrayList<TextInputLayout> mArrayInputLayouts;

    private ProgressDialog mProgressDialog;
    private View mView;

    /**
     * Built only once, so its three subscriptions are made once for the whole life of the
     * fragment.
     */
    private ChangePinViewModel mPinChangeViewModel;

    private WashAppApplication mWashApp;

    public static PinChangeFragment newInstance() {
        return new PinChangeFragment();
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
            mView = inflater.inflate(R.layout.fragment_pin_change, container, false);
        }
        View view = mView;

        // Set CustomActionBar
        mWashApp = (WashAppApplication) getActivity().getApplication();
        mWashApp.setActionBarSubtitle((RxAppCompatActivity) getActivity(), getString(R.string.pin_change));

        // Activate ProgressDialog
        mProgressDialog = mWashApp.showProgressDialog(getContext());

        // Fragment components
        mPinOld = (EditText) view.findViewById(R.id.et_pin_old);
        mPinNew1 = (EditText) view.findViewById(R.id.et_pin_new1);
        mPinNew2 = (EditText) view.findViewById(R.id.et_pin_new2);

        mSetNewPin = (Button) view.findViewById(R.id.bt_set_pin);

        mInputLayoutPinOld = (TextInputLayout) view.findViewById(R.id.input_layout_pin_old);
        mInputLayoutPinNew1 = (TextInputLayout) view.findViewById(R.id.input_layout_pin_new1);
        mInputLayoutPinNew2 = (TextInputLayout) view.findViewById(R.id.input_layout_pin_new2);

        // With the view kept, these are the same EditText objects as before, so the first streams
        // still follow the visible fields.
        if (mRxPinOld == null) {
            mRxPinOld = RxTextView.textChanges(mPinOld);
        }
        if (mRxPinNew1 == null) {
            mRxPinNew1 = RxTextView.textChanges(mPinNew1);
        }
        if (mRxPinNew2 == null) {
            mRxPinNew2 = RxTextView.textChanges(mPinNew2);
        }

        // ArrayList with InputLayouts
        mArrayInputLayouts = new ArrayList<TextInputLayout>(){
            { add(mInputLayoutPinOld); add(mInputLayoutPinNew1); add(mInputLayoutPinNew2);
            }};

        // ArrayList with observable input fields
        mRxArrayInputFields = new ArrayList<Observable<CharSequence>>() {
            { add(mRxPinOld); add(mRxPinNew1); add(mRxPinNew2);
            }};

        ////////////////////////////////////////////////////////////////////////////////////////////////////
        // ChangePinViewModel
        ////////////////////////////////////////////////////////////////////////////////////////////////////

        // Create a new PinChange View Model & Observe ViewModel
        if (mPinChangeViewModel == null) {
            // The view model keeps the lists from this first pass; later passes rebuild lists with
            // the same streams and layouts.
            mPinChangeViewModel = new ChangePinViewModel(this, mRxArrayInputFields);
            // bindUntilEvent(DESTROY) disposes each subscription at fragment destroy, so the
            // subscriptions survive view recreation on back-stack returns.
            mPinChangeViewModel.getPinResult().compose(bindUntilEvent(FragmentEvent.DESTROY))
                    .subscribe((Integer c) -> {
                        handleResult(c);
                    } );
            mPinChangeViewModel.getFormValid().compose(bindUntilEvent(FragmentEvent.DESTROY))
                    .subscribe((Boolean c) -> {
                        handleButtonStatus(c);
                    } );
            mPinChangeViewModel.getPinStatus().compose(bindUntilEvent(FragmentEvent.DESTROY))
                    .subscribe((Integer c) -> {
                        handleInputErrorStatus(c);
                    } );
        }

        // Replaced on every onCreateView, so only the newest listener handles clicks.
        mSetNewPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Progress bar
                mProgressDialog.show();

                // Preparation of transmission data
                ChangePin changePin = new ChangePin();
                // Only the old and the first new PIN are sent; the repeat field matters only
                // through its stream in the view model.
                changePin.setPinOld(mPinOld.getText().toString());
                changePin.setPinNew(mPinNew1.getText().toString());

                // Disabled so a second tap cannot send again; enabled again in handleResult on
                // failure.
                mSetNewPin.setEnabled(false);

                // Hide the softkeyboard before further processing
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Uses the window token of the kept root view.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                mPinChangeViewModel.changePin(changePin);
            }
        });

        return view;
    }

    /**
     * Resets the view model whenever the fragment pauses, besides the reset after each result.
     */
    @Override
    public void onPause() {
        // Important for ReactiveX
        mPinChangeViewModel.reset();

        super.onPause();
    }

    /**
     * Result code -1 means server error, 0 PIN refused, 1 success. Another value gives an empty
     * toast and the failure branch.
     */
    private void handleResult (Integer result) {

        String message = "";

        mProgressDialog.hide();

        switch (result) {
            case -1:
                message = getString(R.string.server_error);
                break;
            case 0:
                message = getString(R.string.new_pin_set_error);
                break;
            case 1:
                message = getString(R.string.new_pin_set_ok);
                break;
        }

        // Show Toast message to the user
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();

        // On successful pin change: return to the previous fragment
        if (result == 1) {
            // The pop is queued, so the reset at the end still reaches this view model.
            getFragmentManager().popBackStack();
        } else {
            mSetNewPin.setEnabled(true);

            // To enable the user to repeat the pin change: clear pin fields
            mPinOld.requestFocus();
            // Emptying the fields pushes empty text through all three streams to the view model,
            // ready for a new attempt starting at the focused old field.
            mPinOld.setText("");
            mPinNew1.setText("");
            mPinNew2.setText("");
        }

        // Important for ReactiveX
        mPinChangeViewModel.reset();

    }

    /**
     * Last writer wins: the click listener and handleResult also change this button.
     */
    private void handleButtonStatus (Boolean status) {
        mSetNewPin.setEnabled(status);
    }

    /**
     * Bits 0 to 2 mark the old, new and repeat field as invalid; bit 7, applied after the loop,
     * overrides the repeat field's message. Example: status 2 (binary 010) shows the generic error
     * only on the first new field. Status 128 clears all three fields in the loop, then puts the
     * second message on the repeat field.
     */
    private void handleInputErrorStatus(Integer status) {
        // Counts the stream list but indexes the layout list; both have three entries.
        for(int i = 0; i < mRxArrayInputFields.size(); i++) {
            if ((status & ( 1 << i )) != 0) {
                // Set error message to specific TextInputLayout
                mArrayInputLayouts.get(i).setError(getActivity().getString(R.string.enter_valid_pin));
            } else {
                // Set error message empty to specific TextInputLayout
                mArrayInputLayouts.get(i).setError(null);
            }
        }
        // Check for error of field 3
        if ((status & ( 1 << 7)) != 0) {
            // Set error message to fixed TextInputLayout for field 3
            mArrayInputLayouts.get(2).setError(getActivity().getString(R.string.entered_new_pin_not_valid));
        }

    }
}
