/*
 * Shows the signed-in user's QR code full screen, or a log-in hint for a user who is not signed
 * in. onCreateView builds a PhotoViewModel for the cached QR file, subscribes to its drawable
 * stream and starts the load, while a progress dialog covers the wait. showQrCode puts the
 * drawable into the ImageView and hides the dialog. onResume and onPause raise the screen to full
 * brightness while the fragment is active and hand control back to the system afterwards, each
 * only for a logged-in user.
 */
package de.gartatra.washapp.android.fragments;

import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.models.UserSettings;
import de.gartatra.washapp.android.viewmodels.PhotoViewModel;

public class QrCodeFragment extends RxFragment {
    public final static String TAG_FRAGMENT = "QRCODE";

    /**
     * Set only on the logged-in path; onResume and onPause guard every use with the same
     * isLoggedIn check.
     */
    private PhotoViewModel mAccountViewModel;
    private RxAppCompatActivity mContext;
    private UserSettings mUs;
    private ProgressDialog mProgressDialog;

    private ImageView ivQrCode;

    /**
     * Instantiates a new qr code fragment.
     */
    public QrCodeFragment() {
    }

    /**
     * New instance.
     *
     * @return the fragment
     */
    public static QrCodeFragment newInstance() {
        QrCodeFragment fragment = new QrCodeFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_qrcode, container, false);

        mContext = (RxAppCompatActivity) getActivity();
        WashAppApplication mWashApp = (WashAppApplication) mContext.getApplication();

        mWashApp.setActionBarTitle(mContext, getString(R.string.menu_myqrcode));

        // A dialog is made on every view creation but shown only when a QR code is loaded;
        // showQrCode hides it.
        mProgressDialog = mWashApp.showProgressDialog(getContext());

        ivQrCode = rootView.findViewById(R.id.iv_qrcode);
        TextView tvHeader = rootView.findViewById(R.id.tv_header);

        mUs = mWashApp.getUserSettings();
        if(mUs.isLoggedIn()) {
            mProgressDialog.show();
            mAccountViewModel = new PhotoViewModel(this, getResources(),  mUs.getQrCacheFile());
            // The subscription is made before loadPhoto so a drawable emitted during loading
            // already has a listener; bindUntilEvent(DESTROY) ends it with the fragment.
            mAccountViewModel.getDrawableSubject().compose(bindUntilEvent(FragmentEvent.DESTROY)).subscribe( drawable -> {
                showQrCode(drawable);
            });
            mAccountViewModel.loadPhoto();
        } else {
            tvHeader.setText(R.string.log_in_first);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reads mUs, which onCreateView sets, so this runs only after a view has been created.
        if(mUs.isLoggedIn()) {
            mAccountViewModel.setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, mContext);
        }
    }

    @Override
    public void onPause() {
        if(mUs.isLoggedIn()) {
            // BRIGHTNESS_OVERRIDE_NONE returns the window to the system brightness before the
            // fragment leaves the screen.
            mAccountViewModel.setScreenBrightness(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, mContext);
            mAccountViewModel.reset();
        }
        super.onPause();
    }

    private void showQrCode(Drawable drawable) {
        ivQrCode.setImageDrawable(drawable);

        mProgressDialog.hide();
        // The same reset that onPause calls, here run once the image is on screen.
        mAccountViewModel.reset();
    }
}
