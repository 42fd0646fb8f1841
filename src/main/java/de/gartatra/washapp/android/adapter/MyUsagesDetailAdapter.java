/*
 * A RecyclerView adapter that shows one row per Usage in the list it is given. onCreateViewHolder
 * inflates the row layout, UsageDayViewHolder looks up the row's text views once, and
 * onBindViewHolder fills them for the usage at the bound position. One Calendar and two short date
 * and time formats are created in the constructor and reused for every row. Each bind therefore
 * first loads the usage's timestamp into that shared calendar and then formats it. The adapter
 * keeps the list it was given and never calls any notify method itself.
 */
package de.gartatra.washapp.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import de.gartatra.washapp.android.R;
import de.gartatra.washapp.android.models.Usage;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class MyUsagesDetailAdapter extends RecyclerView.Adapter<MyUsagesDetailAdapter.UsageDayViewHolder> {

    /**
     * Umsätze innerhalb dieses Monats
     */
    private ArrayList<Usage> usages;

    /**
     * Die Activity die diese Liste angestoßen hat
     */
    private RxAppCompatActivity activity;

    /**
     * Kalender zur Umrechnung des Buchungszeitpunkts
     */
    private Calendar calendar;

    /**
     * Formatierungsobjekt fuer die Ausgabe von Datumswerten
     */
    private DateFormat dateFormat;

    /**
     * Formatierungsobjekt fuer die Ausgabe von Zeitwerten
     */
    private DateFormat timeFormat;

    /**
     * The list must not be null, because getItemCount calls size on it; the activity is only used
     * to look up the discount label string.
     */
    public MyUsagesDetailAdapter(RxAppCompatActivity activity, ArrayList<Usage> usages){
        this.activity = activity;
        this.usages = usages;

        // Kalender initialisieren
        this.calendar = Calendar.getInstance();

        // Datum und Zeit Formatter initialisieren
        this.dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        // Both formats use DateFormat.SHORT with the default locale read at construction, so a
        // later locale change does not affect this adapter.
        this.timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());
    }

    @Override
    public UsageDayViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Holen wir uns das Inflate des Items, welches jedes Mal erstellt werden soll
        LinearLayout itemView = (LinearLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.my_usage_day_row, parent, false);

        return new UsageDayViewHolder(itemView);
    }

    /**
     * The date and time setText calls must stay after setTimeInMillis, because both formatters
     * read the shared calendar that each row overwrites; getDate is taken as epoch milliseconds.
     */
    @Override
    public void onBindViewHolder(UsageDayViewHolder holder, int position) {

        // Lege das Datum aus dem Objekt in den Kalender
        this.calendar.setTimeInMillis(getUsage(position).getDate());

        // Station setzen
        holder.stationView.setText(getUsage(position).getCarwashName());

        // Datum setzten
        holder.bookingDateView.setText(this.dateFormat.format(this.calendar.getTime()));

        // Zeit setzten
        holder.bookingTimeView.setText(this.timeFormat.format(this.calendar.getTime()));

        // Packagename setzen
        holder.packageNameView.setText(getUsage(position).getPackageName());

        // Preis setzen
        String regularPrice = "€ " + String.format(Locale.getDefault(), "%.2f", getUsage(position).getCatalogPrice());
        // The catalog price gets a fixed euro prefix and two decimals in the default locale, e.g.
        // 12.5 becomes "€ 12,50" under a German locale or "€ 12.50" under an English one.
        holder.priceView.setText(regularPrice);

        // Rabatt-String generieren
        String discountLabel = this.activity.getString(R.string.day_row_discount) + " " + getUsage(position).getDiscount().toString() + "%";
        // The label is the localized string, a space, the discount's toString and a percent sign,
        // e.g. a discount of 10 ends in " 10%"; a null discount throws here.
        holder.discountLabelView.setText(discountLabel);

        // Rabatt-Preis setzen
        String discountPrice = "€ " + String.format(Locale.getDefault(), "%.2f", getUsage(position).getDiscountPrice());
        // The discounted price uses the same euro prefix and two-decimal formatting as the catalog
        // price.
        holder.discountView.setText(discountPrice);

    }

    @Override
    public int getItemCount() {
        return this.usages.size();
    }

    /**
     * A position outside the list makes ArrayList.get throw IndexOutOfBoundsException.
     */
    private Usage getUsage(int position){
        return this.usages.get(position);
    }

    /**
     * ViewHolder für eine Umsatz-Zeile
     */
    class UsageDayViewHolder extends RecyclerView.ViewHolder {

        public TextView stationView;
        public TextView bookingDateView;
        public TextView bookingTimeView;
        public TextView packageNameView;
        public TextView priceView;
        public TextView discountLabelView;
        public TextView discountView;

        /**
         * Konstruktor
         * @param itemView View (Umsatz-Zeile)
         */
        public UsageDayViewHolder(View itemView) {
            super(itemView);

            // Views setzen
            this.stationView = (TextView) itemView.findViewById(R.id.station);
            // These ids must exist in my_usage_day_row; otherwise findViewById returns null and
            // binding fails.
            this.bookingDateView = (TextView) itemView.findViewById(R.id.bookingDate);
            this.bookingTimeView = (TextView) itemView.findViewById(R.id.bookingTime);
            this.packageNameView = (TextView) itemView.findViewById(R.id.packageName);
            this.priceView = (TextView) itemView.findViewById(R.id.price);
            this.discountLabelView = (TextView) itemView.findViewById(R.id.discountlabel);
            this.discountView = (TextView) itemView.findViewById(R.id.discount);

        }
    }

}
