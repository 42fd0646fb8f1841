/*
 * Sets the rating title and, when the button is pressed, opens MainActivity.STORE_URL in whatever
 * app handles ACTION_VIEW for that URI.
 */
package de.gartatra.washapp.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.MainActivity;
import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;

/**
 * Asks the user to rate the app; the button opens the app's store page.
 */
public class RatingFragment extends RxFragment {

    public static RatingFragment newInstance() {
        return new RatingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rating, container, false);
        WashAppApplication washApp = (WashAppApplication) getActivity().getApplication();
        // Set on each view creation, so coming back to this screen restores its title.
        washApp.setActionBarTitle((RxAppCompatActivity) getActivity(), getString(R.string.menu_rating));

        // The anonymous listener holds a reference to this fragment for startActivity.
        view.findViewById(R.id.btn_rate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // startActivity throws ActivityNotFoundException when no installed app can handle
                // this view intent.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.STORE_URL)));
            }
        });
        return view;
    }
}
