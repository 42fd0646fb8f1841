package de.gartatra.washapp.android.fragments;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;

/**
 * Fragment showing the privacy policy text
 */
public class PrivacyFragment extends RxFragment {

    /**
     * create new instance
     * @return PrivacyFragment instance
     */
    public static PrivacyFragment newInstance() {
        return new PrivacyFragment();
    }

    /**
     * Unlike the other menu screens shown here, this one sets no action bar title.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_privacy, container, false);

        // Links in the HTML are shown but cannot be tapped, because no movement method is set on
        // this view.
        TextView tvContent = (TextView) rootView.findViewById(R.id.tv_privacy_text);
        // The privacy text is stored as HTML in resources and rendered with its formatting.
        tvContent.setText(Html.fromHtml(getString(R.string.text_privacy)));

        return rootView;
    }
}
