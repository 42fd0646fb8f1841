package de.gartatra.washapp.android.adapter;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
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
import de.gartatra.washapp.android.fragments.CarWashDetailsFragment;
import de.gartatra.washapp.android.helpers.CarWashSortComparator;
import de.gartatra.washapp.android.helpers.NavigationHelper;
import de.gartatra.washapp.android.utils.ApiResult;
import de.gartatra.washapp.android.viewmodels.CarWashDetailViewModel;
import de.gartatra.washapp.android.viewmodels.CarWashFilterViewModel;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

/**
 * Shows car washes from the filter model's results, sorted when they arrive. A click on a row
 * opens the detail view for the position stored in the row's tag.
 */
public class CarWashListAdapter extends RecyclerView.Adapter<CarWashListAdapter.CarWashViewHolder> implements View.OnClickListener {

    /**
     * CarWashDetailViewModels zur weiteren Darstellung
     */
    private ArrayList<CarWashDetailViewModel> items;

    /**
     * Sortierparameter: gesetzt, wenn bereits ein Standort vorliegt
     */
    private boolean sortByRating = false;

    /**
     * Referenz zur Activity, welche den Adapter nutzt
     */
    private RxAppCompatActivity activity;

    /**
     * Referenzdatum fuer Öffnungszeiten-Ermittlung
     */
    private Date referenceDate;

    /**
     * Lifecycle owner: the result and distance subscriptions are bound until this fragment's
     * DESTROY event.
     */
    private RxFragment fragment;

    /**
     * Konstruktor
     *
     * @param filterViewModel Model fuer Filterung
     * @param activity        RxAppCompatActivity
     * @param fragment        RxFragment
     */
    public CarWashListAdapter(CarWashFilterViewModel filterViewModel, RxAppCompatActivity activity, RxFragment fragment) {
        // Must be set first, because the sortByRating check below casts this activity's
        // application to WashAppApplication.
        this.activity = activity;
        // Taken once at construction, so the open state shown for every row refers to this moment,
        // not to the time of binding.
        this.referenceDate = new Date();
        this.fragment = fragment;

        // Sortierung haengt davon ab, ob bereits ein Standort vorliegt
        this.sortByRating = (((WashAppApplication) this.activity.getApplication()).getLocationSubject().getValue() != null);

        // Unserer Liste fuer die Items ein Event-Subscribe hinzufuegen
        filterViewModel.getResults().compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY)).subscribe(this::onItemsLoaded);
    }

    /**
     * OnCreate fuer Items
     *
     * @param parent   ViewGroup
     * @param viewType Int-View-Typ
     * @return CarWashViewHolder
     */
    @Override
    public CarWashViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Holen wir uns das Inflate des Items, welches jedes Mal erstellt werden soll
        LinearLayout itemView = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.car_wash_list_item, parent, false);

        return new CarWashViewHolder(itemView);
    }

    /**
     * Methode zum Befuellen der Items
     *
     * @param holder   CarWashViewHolder
     * @param position Integer-Pos
     */
    @Override
    public void onBindViewHolder(CarWashViewHolder holder, int position) {

        // Holen wir uns vorerst das Item, damit wir leichter zugreifen koennen muessen
        CarWashDetailViewModel item = items.get(position);

        // Name setzen
        holder.nameView.setText(item.getName());

        // Strasse setzen
        holder.streetView.setText(item.getStreet());

        // PLZ + Stadt setzen
        holder.zipCityView.setText(item.getZipCity());

        // Favorite-Stern richtig einfärben
        Drawable favoriteStar = DrawableCompat.wrap(ContextCompat.getDrawable(this.activity,
                item.isFavorite() ? R.drawable.favorite_active : R.drawable.favoriten_stern_inaktiv)).mutate();
        // mutate() above keeps this tint from changing the drawable shared with other rows. The
        // same tint colour is used whether or not the item is a favorite; only the drawable
        // differs.
        DrawableCompat.setTint(favoriteStar, ContextCompat.getColor(this.activity, R.color.favorite_inactive_custom));
        holder.favoriteView.setImageDrawable(favoriteStar);

        // Öffnungszeiten-Icon setzen
        Drawable openIndicator = DrawableCompat.wrap(
                ContextCompat.getDrawable(this.activity, item.getOpeningStatusIcon(item.getOpeningStatus(this.referenceDate)))
        ).mutate();
        holder.openIndicatorView.setImageDrawable(openIndicator);

        // Distanz zum Standort holen und setzen (Observable liefert die Distanz, die in die View gesetzt wird)
        // The row's subscription for the item it showed before ends here.
        if (holder.distanceDisposable != null) holder.distanceDisposable.dispose();
        holder.distanceDisposable = items.get(position).getDistanceObservable().compose(this.fragment.bindUntilEvent(FragmentEvent.DESTROY)).subscribe(distance -> holder.distanceView.setText(distance), this::logError);

        // Position Tag setzen (wichtig für Weiterleitung an Detailansicht)
        holder.itemView.setTag(position);
        // onClick reads the Integer tag set above to find the item. The tag is reset on every
        // bind, so it follows the row through view recycling.
        holder.itemView.setOnClickListener(this);
    }

    /**
     * Error handler for the distance observable; it only prints the stack trace.
     */
    private void logError(Throwable throwable)
    {
        throwable.printStackTrace();
    }

    /**
     * Gibt die Anzahl an Items aus
     *
     * @return Integer-Count
     */
    @Override
    public int getItemCount() {
        // items stays null until the first result without an error, so the list shows no rows
        // until then.
        return (this.items == null) ? 0 : this.items.size();
    }

    /**
     * Methode, welche nach dem Erfolgreichen Laden der Car-Wash-Informationen aufgerufen werden sollte
     * @param result Result welches Car-Wash-Informationen bezieht
     */
    public void onItemsLoaded(ApiResult<ArrayList<CarWashDetailViewModel>> result){
        // Wenn es nicht geklappt hat geben wir nichts aus
        if (result.hasError()) return;

        // Sortieren
        CarWashSortComparator comparator = new CarWashSortComparator(this.sortByRating);
        // On an error result the method returns above and the previous items stay shown. The sort
        // works in place on the result list, and items then holds that same list, so position
        // lookups see the sorted order.
        Collections.sort(result.getData(), comparator);

        // Zum Abschluss einfach die Views invalidieren
        this.items = result.getData();
        // Full refresh, because the whole list is replaced rather than edited.
        notifyDataSetChanged();
    }

    /**
     * Gibt die Items aus
     *
     * @return ArrayList mit Items
     */
    public ArrayList<CarWashDetailViewModel> getItems() {
        // Returns the internal list itself, not a copy; it is null before the first successful
        // load.
        return this.items;
    }

    /**
     * Favoriten Umschalter (immer auf invertierten Favoriten-Status)
     *
     * @param position Integer-Pos
     */
    public void toggleFavorite(int position) {

        // Zugriff mit Index auf Item, dass wir anpassen wollen
        this.items.get(position).toggleFavorite(((WashAppApplication) activity.getApplication()));

    }

    /**
     * Routen öffnen
     *
     * @param position Integer
     */
    public void openRoute(int position) {

        // Referenz zur Activity holen und einen neuen NavigationHelper bauen
        NavigationHelper navigationHelper = new NavigationHelper(activity);

        // Auf das Item zugreifen, auf das wir die Navigation oeffnen wollen
        CarWashDetailViewModel carWashDetailViewModel = this.items.get(position);

        // Navigation zum Item starten
        navigationHelper.navigateTo(carWashDetailViewModel);
    }

    /**
     * OnClick-Event für Items öffnet detailansicht für das Items
     * @param v View, auf welcher der Klick stattgefunden hat
     */
    @Override
    public void onClick(View v) {
        // Fragment laden
        CarWashDetailsFragment carWashDetailsFragment = CarWashDetailsFragment.newInstance();

        // CarWash-Information zu CarWashDetailView-Model laden
        carWashDetailsFragment.setViewModel(this.items.get((Integer) v.getTag()));

        // Anzeigen ausloesen und Fragment ersetzen
        ((WashAppApplication) activity.getApplication()).replaceFragment(activity, carWashDetailsFragment, "CarWashDetails", true);

    }

    /**
     * ViewHolder-Klasse, welche fuer die Befuellung der Items benoetigt wird
     */
    public static class CarWashViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once per holder, so binding does not repeat findViewById.
         */
        public TextView nameView;
        public TextView streetView;
        public TextView zipCityView;
        public TextView distanceView;
        public ImageView openIndicatorView;
        public ImageView favoriteView;
        /**
         * The distance subscription of the item the row shows.
         */
        public Disposable distanceDisposable;

        /**
         * Expects the inflated car_wash_list_item layout, which must contain all six ids.
         */
        public CarWashViewHolder(LinearLayout itemView) {
            super(itemView);

            // Views setzen
            this.nameView = (TextView) itemView.findViewById(R.id.tv_name);
            this.streetView = (TextView) itemView.findViewById(R.id.tv_street);
            this.zipCityView = (TextView) itemView.findViewById(R.id.tv_zip_city);
            this.distanceView = (TextView) itemView.findViewById(R.id.tv_distance);
            this.openIndicatorView = (ImageView) itemView.findViewById(R.id.iv_open_indicator);
            this.favoriteView = (ImageView) itemView.findViewById(R.id.iv_favorite);
        }
    }

}
