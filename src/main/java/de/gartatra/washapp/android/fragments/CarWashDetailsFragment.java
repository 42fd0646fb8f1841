/*
 * Builds a car wash detail screen from a view model that must be set before the view is created.
 * Text fields, opening status, size limits and one alternating-colour row per wash package are
 * read from it once. The favourite and navigate buttons hand clicks back to the view model and to
 * a navigation helper. The favourite state arrives through an observable bound to the view's
 * lifetime, and each emission redraws both favourite icons.
 */
package de.gartatra.washapp.android.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.trello.rxlifecycle2.android.FragmentEvent;
import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;
import com.trello.rxlifecycle2.components.support.RxFragment;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.WashAppApplication;
import de.gartatra.washapp.android.helpers.NavigationHelper;
import de.gartatra.washapp.android.models.WashPackage;
import de.gartatra.washapp.android.viewmodels.CarWashDetailViewModel;

import java.util.Date;
import java.util.List;

/**
 * One car wash's details with navigation and favourite; the view model is set before the
 * fragment is shown.
 */
public class CarWashDetailsFragment extends RxFragment {

    public static final String TAG_FRAGMENT = "CarWashDetails";

    /**
     * Set only through setViewModel; onCreateView dereferences it without a null check, so a
     * fragment shown without it throws NullPointerException.
     */
    private CarWashDetailViewModel mViewModel;
    private ImageView ivFavorite;
    private FloatingActionButton btnFavorite;

    public static CarWashDetailsFragment newInstance() {
        return new CarWashDetailsFragment();
    }

    public void setViewModel(CarWashDetailViewModel viewModel) {
        mViewModel = viewModel;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Used for the row colours and captured by the navigate click lambda.
        RxAppCompatActivity oContext = (RxAppCompatActivity) getActivity();
        WashAppApplication oWashApp = (WashAppApplication) oContext.getApplication();
        View view = inflater.inflate(R.layout.fragment_carwash_details, container, false);

        ((TextView) view.findViewById(R.id.tv_carwash_name)).setText(mViewModel.getName());
        ((TextView) view.findViewById(R.id.tv_carwash_adress1)).setText(mViewModel.getStreet());
        ((TextView) view.findViewById(R.id.tv_carwash_adress2)).setText(mViewModel.getZipCity());
        ((TextView) view.findViewById(R.id.tv_value_mail)).setText(mViewModel.getMail());
        ((TextView) view.findViewById(R.id.tv_value_phone)).setText(mViewModel.getPhone());
        ((TextView) view.findViewById(R.id.tv_value_opening_hours_text)).setText(mViewModel.getOpeningHoursText(getString(R.string.monday_to_friday), getString(R.string.saturday), getString(R.string.sunday)));
        ((TextView) view.findViewById(R.id.tv_value_opening_hours)).setText(mViewModel.getOpeningHours());
        ((ImageView) view.findViewById(R.id.iv_open_indicator)).setImageResource(mViewModel.getOpeningStatusIcon(mViewModel.getOpeningStatus(new Date())));

        // A limit of 0 hides its line, no limit at all hides the car front too
        showLimit(view, R.id.tv_max_height, R.id.tv_line_height, mViewModel.getMaxHeight());
        showLimit(view, R.id.tv_max_width, R.id.tv_line_width, mViewModel.getMaxWidth());
        // Shown only when the view model reports any size restriction, independent of the two
        // per-limit lines set just above.
        view.findViewById(R.id.iv_car_front).setVisibility(mViewModel.hasSizeRestrictions() ? View.VISIBLE : View.GONE);

        LinearLayout llPackageList = (LinearLayout) view.findViewById(R.id.ll_package_list);
        List<WashPackage> listPrograms = mViewModel.getWashPackages();
        for (int i = 0; i < listPrograms.size(); i++) {
            View child = inflater.inflate(R.layout.row_wash_program, llPackageList, false);
            ((TextView) child.findViewById(R.id.tv_name)).setText(listPrograms.get(i).getName());
            ((TextView) child.findViewById(R.id.tv_price)).setText(mViewModel.formatPrice(listPrograms.get(i).getPrice()));
            // Even indices take alternating_row_even and odd ones alternating_row_odd, so packages
            // 0, 1, 2 get even, odd, even.
            child.setBackgroundColor(ContextCompat.getColor(oContext, i % 2 == 0 ? R.color.alternating_row_even : R.color.alternating_row_odd));
            llPackageList.addView(child);
        }

        ivFavorite = (ImageView) view.findViewById(R.id.iv_favorite);
        btnFavorite = (FloatingActionButton) view.findViewById(R.id.btn_favorite);
        // The click changes nothing on screen directly; the icons update only when the favourite
        // observable below emits.
        btnFavorite.setOnClickListener(v -> mViewModel.toggleFavorite(oWashApp));
        view.findViewById(R.id.btn_navigate).setOnClickListener(v -> new NavigationHelper(oContext).navigateTo(mViewModel));
        // Bound until DESTROY_VIEW so showFavorite stops once the views it writes to are gone;
        // ivFavorite and btnFavorite are assigned above because showFavorite uses both.
        mViewModel.getFavoriteObservable().compose(bindUntilEvent(FragmentEvent.DESTROY_VIEW)).subscribe(this::showFavorite);

        return view;
    }

    /**
     * Writes the formatted value even when it is hidden, then shows value and line only for a
     * positive limit: 180 shows both with the x_cm text built from "180", while 0 or any negative
     * value hides both.
     */
    private void showLimit(View view, int valueId, int lineId, int limit) {
        ((TextView) view.findViewById(valueId)).setText(getString(R.string.x_cm, String.valueOf(limit)));
        view.findViewById(valueId).setVisibility(limit > 0 ? View.VISIBLE : View.GONE);
        view.findViewById(lineId).setVisibility(limit > 0 ? View.VISIBLE : View.GONE);
    }

    private void showFavorite(Boolean isFavorite) {
        // Both views take the same icon choice; only the small image view gets the tinted copy.
        int icon = isFavorite ? R.drawable.favorite_active : R.drawable.favoriten_stern_inaktiv;
        // mutate gives this drawable its own state, so the tint below does not spread to other
        // drawables loaded from the same resource.
        Drawable oFavoriteIcon = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), icon)).mutate();
        DrawableCompat.setTint(oFavoriteIcon, ContextCompat.getColor(getContext(), R.color.favorite_inactive_custom));
        ivFavorite.setImageDrawable(oFavoriteIcon);
        btnFavorite.setImageResource(icon);
    }
}
