package de.gartatra.washapp.android.adapter;

/**
 * Diese Klasse dient als Object für das Usage-Item innerhalb des Usage-Adapters
 */

public class UsageMonthItem {

    /**
     * @var int Jahr z.B. "2017"
     */
    private int year;

    /**
     * @var int Monat z.B. "01"
     */
    private int month;

    /**
     * @var String Preis des Monats z.B. "420,69 €"
     */
    private String price;

    /**
     * @var String Anzeigetext der Zeile
     */
    private String label;

    /**
     * @var boolean Gibt an ob es sich um das Jahr handelt (true) oder ob es Monatswerte sind (false)
     */
    private Boolean yearRow;

    /**
     * UsageMonthItem
     * @param year Jahr
     * @param month Monat (wichtig: 1 - 12)
     * @param label Anzeigetext der Zeile
     * @param price Preis fuer den Monat
     * @param yearRow Gibt an ob es sich um das Jahr handelt (true) oder ob es Monatswerte sind (false)
     */
    public UsageMonthItem(int year, int month, String label, String price, Boolean yearRow){

        // Jahr setzen
        this.year = year;

        // Monat setzen
        this.month = month;

        // Preis setzen
        this.price = price;

        // Jahreszeile ja/nein setzen
        this.yearRow = yearRow;

        // label and price are stored exactly as given; a month row shows both texts unchanged.
        this.label = label;
    }

    /**
     * Gib das Jahr zurück
     * @return Jahr
     */
    public int getYear() {
        return this.year;
    }

    /**
     * Gib den Monat zurück
     * @return  Monat
     */
    public int getMonth() {
        return this.month;
    }

    /**
     * Gib das Jahr als Text zurück
     * @return Jahrestext (z.B. "2017") wichtig ist anzumerken, dass es sich hier wirklich nur um einen String handelt
     */
    public String getYearText() {
        // Plain decimal text without locale grouping, e.g. 2017 gives "2017".
        return String.valueOf(this.year);
    }

    public String getLabel(){
        return this.label;
    }

    public String getPrice() {
        return this.price;
    }

    /**
     * Diese Methode prüft ob dieser Adapter-Eintrag einen Jahreswert enthält oder einen Monatswert enthält
     * @return true  Es wird das Jahr angezeigt (false: Monatswerte)
     */
    public Boolean isYearRow() {
        // Returns the boxed value, which is null if the item was built with null.
        return this.yearRow;
    }

}
