/*
 * Shows the terms and conditions text. newInstance builds a plain instance with no arguments, and
 * onCreateView inflates the layout and fills its single text view from a string resource.
 */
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
 * Fragment showing the terms and conditions text
 */
public class AGBFragment extends RxFragment {

    /**
     * TAG_FRAGMENT
     */
    public static final String TAG_FRAGMENT = "AGB";

    /**
     * create new instance
     * @return AGBFragment instance
     */
    public static AGBFragment newInstance() {
        return new AGBFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_agb, container, false);

        TextView tvContent = (TextView)rootView.findViewById(R.id.tv_agb_text);
        // The string resource is parsed with Html.fromHtml, so its markup is shown as styled text
        // rather than as raw tags.
        tvContent.setText(Html.fromHtml(getString(R.string.text_agb)));

        return rootView;
    }
}
