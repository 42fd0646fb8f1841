package de.gartatra.washapp.android.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.trello.rxlifecycle2.components.support.RxAppCompatActivity;

import de.gartatra.washapp.android.R;

import java.util.ArrayList;

/**
 * Adapter für die Umsatzübersicht mit Jahres- und Monatszeilen
 */
public class UsageMonthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * Jahres- und Monatszeilen
     */
    private ArrayList<UsageMonthItem> items;

    /**
     * Listener, welcher angestoßen wird, wenn man auf dieses Item klickt
     */
    private OnMonthClickListener listener;

    /**
     * Die Activity die diese Liste angestoßen hat
     */
    private RxAppCompatActivity activity;

    /**
     * Listener um zu beobachten ob auf Monate geklickt wurde
     */
    public interface OnMonthClickListener {

        /**
         * Wird ausgelöst, wenn auf eine Feld geklickt wurde
         * @param activity Parent-Activity die diesen Adapter nutzt
         * @param usageMonthItem Item, auf das geklickt wurde
         */
        public void onUsageClicked(RxAppCompatActivity activity, UsageMonthItem usageMonthItem);
    }

    /**
     * The list is kept by reference. Year rows act as headers; only month rows react to clicks.
     */
    public UsageMonthAdapter(RxAppCompatActivity activity, ArrayList<UsageMonthItem> usageMonthItems, OnMonthClickListener listener){
        this.activity = activity;
        this.items = usageMonthItems;
        this.listener = listener;
    }


    /**
     * Erzeugt View basierend auf dem ViewType für den ViewHolder
     * @param parent Eltern-View
     * @param viewType Integer dieser Typ sagt aus ob Monat oder Jahr
     * @return RecyclerView.ViewHolder View-Holder angebunden an die bereitgestellte View
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // View types come from getItemViewType: 1 is a month row, 0 is a year row. Any other value
        // throws.
        if (viewType == 1) {
            // Holen wir uns das Inflate des Items, welches jedes Mal erstellt werden soll
            LinearLayout itemView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_usage_month_row, parent, false);

            return new MonthViewHolder(itemView);
        } else if (viewType == 0) {
            // Holen wir uns das Inflate des Items, welches jedes Mal erstellt werden soll
            LinearLayout itemView = (LinearLayout) LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.my_usage_year_row, parent, false);

            return new YearViewHolder(itemView);
        } else {
            // Ansonsten ist der ViewType definitv fehlerhaft, also muss eine Exception geworfen werden
            throw new RuntimeException("Es gibt keinen Typ der dem Typ " + viewType + " entspricht");
        }
    }

    /**
     * Methode um die einzelnen Reihe mit Monatswerten zu befüllen
     * @param holder View-Holder
     * @param position Position innerhalb der ArrayList
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Handelt es sich beim Holder um einen Monats-Holder soll der Monat eingetragen werden
        if (holder instanceof MonthViewHolder) {

            // Binding chooses its path by holder class, so the view type and the item's isYearRow
            // must agree.
            MonthViewHolder monthViewHolder = (MonthViewHolder) holder;

            monthViewHolder.monthView.setText(this.getItem(position).getLabel());
            monthViewHolder.priceView.setText(this.getItem(position).getPrice());

            // The click handler captures the position bound here. It is replaced on every bind, so
            // a recycled view reports its current row.
            monthViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // listener must not be null by the time a month row is clicked.
                    listener.onUsageClicked(activity, getItem(position));
                }
            });

            // Oder ist es ein Jahres-Holder der als Trenn-Header zwischen den Items dient?
        }else if (holder instanceof YearViewHolder) {
            // In diesem Falle soll das Jahr eingetragen werden
            ((YearViewHolder)holder).yearView.setText(this.getItem(position).getYearText());
        }
    }

    /**
     * Gib ein Umsatz-Monat-Item zurück
     * @param position Position innerhalb der ArrayList
     * @return UsageMonthItem
     */
    private UsageMonthItem getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Anzahl der anzuzeigenden Items
     * @return Anzahl
     */
    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Methode, welche anhand des Indexes den Typ bestimmt
     * @param position Position innerhalb der ArrayList
     * @return 1 = Monat  0 = Jahr
     */
    @Override
    public int getItemViewType(int position) {
        // isYearRow returns a Boolean, so a null value throws here when it is unboxed.
        if(this.items.get(position).isYearRow()) {
            return 0;
        }else{
            return 1;
        }
    }

    /**
     * ViewHolder für das JahrView
     */
    class YearViewHolder extends RecyclerView.ViewHolder {

        public TextView yearView;

        /**
         * Konstruktor
         * @param itemView View (Jahr)
         */
        public YearViewHolder(View itemView) {
            super(itemView);

            // Views setzen
            this.yearView = (TextView) itemView.findViewById(R.id.year);

        }
    }

    /**
     * ViewHolder für das MonatViewHolder
     */
    class MonthViewHolder extends RecyclerView.ViewHolder {

        public TextView monthView;
        public TextView priceView;

        /**
         * Konstruktor
         * @param itemView View (Monat)
         */
        public MonthViewHolder(View itemView) {
            super(itemView);

            // Views setzen
            this.monthView = (TextView) itemView.findViewById(R.id.month);
            this.priceView = (TextView) itemView.findViewById(R.id.price);

        }
    }

}
