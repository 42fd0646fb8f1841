/*
 * Shows a simple alert dialog built through a fluent Builder. The builder collects string resource
 * ids and button listeners; show() turns it into a fragment whose arguments hold only the ids from
 * toBundle, while the fragment keeps a direct reference to the builder for the listeners. In
 * onCreateView the title and message are set from the arguments, and each button calls back
 * through the builder, if one is present, and then dismisses the dialog.
 */
package de.gartatra.washapp.android.fragments;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.widgets.TypefacedButton;

public class AlertDialogFragment extends DialogFragment {

    /**
     * Tells a shared listener which button was pressed.
     */
    public enum Button {POSITIVE, NEGATIVE}

    /**
     * The Bundle passed to the listener is null for both buttons in the click handlers below.
     */
    public static interface OnButtonClickListener {
        public void onButtonClick(Button button, Bundle data);
    }

    /**
     * Setters return the builder so calls can be chained before show().
     */
    public static class Builder {
        private int titleId;
        private int customTitleId;
        private int messageId;
        private int customContentId;
        private int positiveTextId;
        private int negativeTextId;
        private OnButtonClickListener positiveListener;
        private OnButtonClickListener negativeListener;
        private Context context;
        private FragmentManager fragmentManager;

        /**
         * Keeps the application context and the activity's fragment manager for show.
         */
        public Builder(Activity context) {
            this.context = context.getApplicationContext();
            this.fragmentManager = context.getFragmentManager();
        }

        public Builder setTitleId(int titleId) {
            this.titleId = titleId;
            return this;
        }

        public Builder setMessageId(int messageId) {
            this.messageId = messageId;
            return this;
        }

        /**
         * Stores both the button's text id and the listener called when that button is clicked.
         */
        public Builder setPositiveListener(int positiveTextId, OnButtonClickListener listener) {
            this.positiveTextId = positiveTextId;
            positiveListener = listener;
            return this;
        }

        /**
         * Both click paths check for a null listener, so an unset button only dismisses the
         * dialog.
         */
        public void onPositiveClicked(Bundle extras) {
            if (positiveListener != null) {
                positiveListener.onButtonClick(Button.POSITIVE, extras);
            }
        }

        public void onNegativeClicked(Bundle extras) {
            if (negativeListener != null) {
                negativeListener.onButtonClick(Button.NEGATIVE, extras);
            }
        }

        /**
         * Only the int resource ids go into the arguments; listeners and the context are left out
         * because they cannot be placed in a Bundle.
         */
        public Bundle toBundle() {
            Bundle bundle = new Bundle();
			bundle.putInt("titleId", titleId);
			bundle.putInt("customTitleId", customTitleId);
			bundle.putInt("messageId", messageId);
			bundle.putInt("customContentId", customContentId);
			bundle.putInt("positiveTextId", positiveTextId);
			bundle.putInt("negativeTextId", negativeTextId);
            return bundle;
        }

        /**
         * DialogFragment.show commits the new transaction and adds the dialog under the tag
         * dialog.
         */
        public void show() {
            AlertDialogFragment instance = AlertDialogFragment.newInstance(this);
            FragmentTransaction ft = fragmentManager.beginTransaction();
            instance.show(ft, "dialog");
        }
    }

    /**
     * Listeners live in the builder, not in the arguments, so a recreated fragment has no builder
     * and its buttons only dismiss the dialog.
     */
    private Builder builder;

    private TypefacedButton positiveButton;
    private TypefacedButton negativeButton;
    private TextView titleView;
    private TextView messageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_TITLE removes the system title bar, since the layout brings its own title view.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent because the dialog window, not a container, hosts this view.
        View rootView = inflater.inflate(R.layout.dialog_alert, null);
        titleView = (TextView) rootView.findViewById(R.id.title);
        messageView = (TextView) rootView.findViewById(R.id.message);
        positiveButton = (TypefacedButton) rootView.findViewById(R.id.btn_positive);
        negativeButton = (TypefacedButton) rootView.findViewById(R.id.btn_negative);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener runs before dismiss, so it sees the dialog still attached.
                if (builder != null) builder.onPositiveClicked(null);
                AlertDialogFragment.this.dismiss();
            }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder != null) builder.onNegativeClicked(null);
                AlertDialogFragment.this.dismiss();
            }
        });
        Bundle bundle = getArguments();
        // The title and message are read from the arguments instead of the builder, so they
        // survive recreation even when the builder reference is lost.
        titleView.setText(bundle.getInt("titleId"));
        messageView.setText(bundle.getInt("messageId"));
        return rootView;
    }

    /**
     * Creates a new instance of AlertDialogFragment with arguments from given Builder
     */
    public static AlertDialogFragment newInstance(Builder builder) {
        // Fails fast here because both the arguments and the listeners come from the builder.
        if (builder == null) {
            throw new NullPointerException("Builder cannot be null!");
        }

        AlertDialogFragment instance = new AlertDialogFragment();
        instance.builder = builder;
        instance.setArguments(builder.toBundle());
        return instance;
    }
}
