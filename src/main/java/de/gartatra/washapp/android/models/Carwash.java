/*
 * Holds one car wash both as a greenDAO row and as a Gson object. The constructors and setters
 * fill the columns, and the wash package list is either set directly from server data or loaded
 * lazily from the WashPackage table through the attached DaoSession. getProgramme runs its query
 * outside the lock and assigns the result only if the list is still null. setProgramme shares that
 * lock, so a list it sets is not overwritten by a slower load.
 */
package de.gartatra.washapp.android.models;

import java.util.List;

import org.greenrobot.greendao.DaoException;

/**
 * Entity mapped to table "CARWASH".
 * Also the Gson form of a car wash in the server's CarWashList; its wash packages come in the
 * same object as "programme". Opening times are "HH:mm" strings, empty or null for closed;
 * size limits are tyre width in mm, height and width in cm, 0 for no limit.
 */
public class Carwash {

    /**
     * Local row key; getProgramme queries the wash packages by this value.
     */
    private Long id;
    /**
     * Boxed, so null when not set, unlike the primitive fields below, which default to 0 or false.
     */
    private Integer idServer;
    private String name;
    private String street;
    private String zip;
    private String city;
    /**
     * Primitive coordinates default to 0.0 when not set.
     */
    private double latitude;
    private double longitude;
    private String phone;
    private String email;
    /**
     * The three open and close pairs are stored exactly as given; nothing here parses or checks
     * them.
     */
    private String openWeekdays;
    private String closeWeekdays;
    private String openSaturday;
    private String closeSaturday;
    private String openSunday;
    private String closeSunday;
    private int maxTyreWidth;
    private int maxHeight;
    private int maxWidth;
    /**
     * Kept on the car wash row itself; its getter is getFavorite, not isFavorite.
     */
    private boolean favorite;
    private Long lastUpdate;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /**
     * Null until set or first read; a non-null list is returned as is, without touching the
     * database.
     */
    private List<WashPackage> programme;

    public Carwash() {
    }

    /**
     * Sets only the key; all other fields keep their defaults and programme stays null.
     */
    public Carwash(Long id) {
        this.id = id;
    }

    /**
     * Fills every column but leaves programme null, so the packages load lazily on the first
     * getProgramme call.
     */
    public Carwash(Long id, Integer idServer, String name, String street, String zip, String city, double latitude, double longitude, String phone, String email, String openWeekdays, String closeWeekdays, String openSaturday, String closeSaturday, String openSunday, String closeSunday, int maxTyreWidth, int maxHeight, int maxWidth, boolean favorite, Long lastUpdate) {
        this.id = id;
        this.idServer = idServer;
        this.name = name;
        this.street = street;
        this.zip = zip;
        this.city = city;
        this.latitude = latitude;
        this.longitude = longitude;
        this.phone = phone;
        this.email = email;
        this.openWeekdays = openWeekdays;
        this.closeWeekdays = closeWeekdays;
        this.openSaturday = openSaturday;
        this.closeSaturday = closeSaturday;
        this.openSunday = openSunday;
        this.closeSunday = closeSunday;
        this.maxTyreWidth = maxTyreWidth;
        this.maxHeight = maxHeight;
        this.maxWidth = maxWidth;
        this.favorite = favorite;
        this.lastUpdate = lastUpdate;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // Without this session, getProgramme cannot load packages for a null list.
        this.daoSession = daoSession;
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

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOpenWeekdays() {
        return openWeekdays;
    }

    public void setOpenWeekdays(String openWeekdays) {
        this.openWeekdays = openWeekdays;
    }

    public String getCloseWeekdays() {
        return closeWeekdays;
    }

    public void setCloseWeekdays(String closeWeekdays) {
        this.closeWeekdays = closeWeekdays;
    }

    public String getOpenSaturday() {
        return openSaturday;
    }

    public void setOpenSaturday(String openSaturday) {
        this.openSaturday = openSaturday;
    }

    public String getCloseSaturday() {
        return closeSaturday;
    }

    public void setCloseSaturday(String closeSaturday) {
        this.closeSaturday = closeSaturday;
    }

    public String getOpenSunday() {
        return openSunday;
    }

    public void setOpenSunday(String openSunday) {
        this.openSunday = openSunday;
    }

    public String getCloseSunday() {
        return closeSunday;
    }

    public void setCloseSunday(String closeSunday) {
        this.closeSunday = closeSunday;
    }

    public int getMaxTyreWidth() {
        return maxTyreWidth;
    }

    public void setMaxTyreWidth(int maxTyreWidth) {
        this.maxTyreWidth = maxTyreWidth;
    }

    public int getMaxHeight() {
        return maxHeight;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public boolean getFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public Long getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<WashPackage> getProgramme() {
        // Only a null list triggers a load; an empty list counts as loaded.
        if (programme == null) {
            final DaoSession daoSession = this.daoSession;
            // A car wash built by Gson or a constructor and never attached fails here unless
            // setProgramme gave it a list.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            WashPackageDao targetDao = daoSession.getWashPackageDao();
            // Runs outside the lock, so two threads may both query; the first to enter the block
            // below keeps its list and the other's is dropped.
            List<WashPackage> programmeNew = targetDao._queryCarwash_Programme(id);
            synchronized (this) {
                // Checked again under the lock in case setProgramme or another load set the list
                // during the query.
                if(programme == null) {
                    programme = programmeNew;
                }
            }
        }
        // Returns the cached list object itself; later calls give the same instance until it is
        // replaced.
        return programme;
    }

    /** Sets the wash packages as the server sends them with the car wash. */
    public synchronized void setProgramme(List<WashPackage> programme) {
        // Setting null makes the next getProgramme call query the database again.
        this.programme = programme;
    }
}
