/*
 * A greenDAO entity for one wash package: its server id, name, price and the local id of the car
 * wash it belongs to, with a to-one link to that Carwash that is loaded lazily through the
 * DaoSession. __setDaoSession must run before getCarwash can load anything. getCarwash caches the
 * loaded car wash together with the key it was loaded for, so the cache holds only while
 * carwashToWashPackagesKey stays the same.
 */
package de.gartatra.washapp.android.models;

import org.greenrobot.greendao.DaoException;

/**
 * Entity mapped to table "WASH_PACKAGE".
 * The carwash relation is transient so that Gson, which reads and writes the packages inside
 * their car wash, does not follow it back.
 */
public class WashPackage {

    private Long id;
    private Integer idServer;
    private String name;
    private Double price;
    /**
     * Holds the owning Carwash's local id, which setCarwash copies from carwash.getId(), not its
     * idServer; the to-one relation loads by this key.
     */
    private Long carwashToWashPackagesKey;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private transient Carwash carwash;
    /**
     * The key that carwash was loaded or set for; getCarwash reloads whenever it differs from
     * carwashToWashPackagesKey, for example after setCarwashToWashPackagesKey(7L) while 5L is
     * cached.
     */
    private transient Long carwash__resolvedKey;

    public WashPackage() {
    }

    public WashPackage(Long id) {
        this.id = id;
    }

    public WashPackage(Long id, Integer idServer, String name, Double price, Long carwashToWashPackagesKey) {
        this.id = id;
        this.idServer = idServer;
        this.name = name;
        this.price = price;
        this.carwashToWashPackagesKey = carwashToWashPackagesKey;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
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

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Long getCarwashToWashPackagesKey() {
        return carwashToWashPackagesKey;
    }

    public void setCarwashToWashPackagesKey(Long carwashToWashPackagesKey) {
        this.carwashToWashPackagesKey = carwashToWashPackagesKey;
    }

    /** To-one relationship, resolved on first access. */
    public Carwash getCarwash() {
        Long __key = this.carwashToWashPackagesKey;
        // Checking for null first means a relation that has never been resolved always goes to the
        // DAO once.
        if (carwash__resolvedKey == null || !carwash__resolvedKey.equals(__key)) {
            final DaoSession daoSession = this.daoSession;
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            CarwashDao targetDao = daoSession.getCarwashDao();
            Carwash carwashNew = targetDao.load(__key);
            // The car wash and its key are written together under the same lock that setCarwash
            // takes.
            synchronized (this) {
                carwash = carwashNew;
                carwash__resolvedKey = __key;
            }
        }
        return carwash;
    }

    public void setCarwash(Carwash carwash) {
        synchronized (this) {
            this.carwash = carwash;
            carwashToWashPackagesKey = carwash == null ? null : carwash.getId();
            // Marking the key as resolved lets the next getCarwash return this object without a
            // load; a car wash without an id leaves both keys null, so that next call loads again.
            carwash__resolvedKey = carwashToWashPackagesKey;
        }
    }
}
