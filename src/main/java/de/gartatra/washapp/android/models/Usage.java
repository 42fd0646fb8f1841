/*
 * Data holder for one row of the USAGE table, with one field per column and getters and setters
 * that UsageDao uses to copy values to and from the database. Every field is a boxed type, so any
 * value, the id included, may be null, and a null is stored as SQL NULL.
 */
package de.gartatra.washapp.android.models;

/**
 * Entity mapped to table "USAGE".
 * One use of a wash package; the date is in milliseconds, prices in euros, the discount in percent.
 * Year, month and discount price are computed by UsageViewModel before the usages are stored.
 */
public class Usage implements java.io.Serializable {

    /**
     * Null until the object is inserted; UsageDao then writes the row id assigned by SQLite here,
     * and its presence decides whether hasKey reports true.
     */
    private Long id;
    private Integer idServer;
    private Long date;
    private String carwashName;
    private String packageName;
    private Double catalogPrice;
    private Double finalPrice;
    private Integer discount;
    private Double discountPrice;
    private Integer year;
    private Integer month;

    public Usage() {
    }

    /**
     * Sets only the key; all other fields stay null.
     */
    public Usage(Long id) {
        this.id = id;
    }

    /**
     * Arguments follow the table's column order, ordinals 0 to 10, which UsageDao.readEntity
     * depends on when it builds an object from a cursor row.
     */
    public Usage(Long id, Integer idServer, Long date, String carwashName, String packageName, Double catalogPrice, Double finalPrice, Integer discount, Double discountPrice, Integer year, Integer month) {
        this.id = id;
        this.idServer = idServer;
        this.date = date;
        this.carwashName = carwashName;
        this.packageName = packageName;
        this.catalogPrice = catalogPrice;
        this.finalPrice = finalPrice;
        this.discount = discount;
        this.discountPrice = discountPrice;
        this.year = year;
        this.month = month;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getIdServer() {
        return idServer;
    }

    public void setIdServer(Integer idServer) {
        this.idServer = idServer;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public String getCarwashName() {
        return carwashName;
    }

    public void setCarwashName(String carwashName) {
        this.carwashName = carwashName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Double getCatalogPrice() {
        return catalogPrice;
    }

    public void setCatalogPrice(Double catalogPrice) {
        this.catalogPrice = catalogPrice;
    }

    public Double getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(Double finalPrice) {
        this.finalPrice = finalPrice;
    }

    public Integer getDiscount() {
        return discount;
    }

    public void setDiscount(Integer discount) {
        this.discount = discount;
    }

    public Double getDiscountPrice() {
        return discountPrice;
    }

    public void setDiscountPrice(Double discountPrice) {
        this.discountPrice = discountPrice;
    }

    public Integer getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public Integer getMonth() {
        return month;
    }

    public void setMonth(Integer month) {
        this.month = month;
    }

}
