/*
 * Maps Carwash objects to and from rows of the CARWASH SQLite table for greenDAO's AbstractDao,
 * which runs insert, update, load and query through the hooks defined here. All of these hooks
 * share one column order. The ordinal of each entry in Properties is the cursor column that
 * readEntity reads, one less than the statement parameter that bindValues fills, and the position
 * of the column in the CREATE TABLE text. On insert, the row id chosen by SQLite flows back into
 * the entity's id. A DAO built with a session hands that session to each entity it attaches.
 */
package de.gartatra.washapp.android.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

/** 
 * DAO for table "CARWASH".
*/
public class CarwashDao extends AbstractDao<Carwash, Long> {

    /**
     * Same name as the quoted table in createTable and dropTable; renaming one without the others
     * would point them at different tables.
     */
    public static final String TABLENAME = "CARWASH";

    /**
     * Set only by the two-argument constructor; with the config-only constructor it stays null,
     * and attachEntity then hands null to each entity.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity Carwash.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, entity field name, primary-key flag and SQL
         * column name. Id is the only key and lives in the _id column. The ordinals 0 to 20 must
         * stay in the same order as the columns of createTable and the indices used in bindValues
         * and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IdServer = new Property(1, Integer.class, "idServer", false, "ID_SERVER");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Street = new Property(3, String.class, "street", false, "STREET");
        public final static Property Zip = new Property(4, String.class, "zip", false, "ZIP");
        public final static Property City = new Property(5, String.class, "city", false, "CITY");
        /**
         * Latitude, longitude, the three size limits and favorite use primitive types, matching
         * their NOT NULL columns, so none of them is ever null in the entity or in the table.
         */
        public final static Property Latitude = new Property(6, double.class, "latitude", false, "LATITUDE");
        public final static Property Longitude = new Property(7, double.class, "longitude", false, "LONGITUDE");
        public final static Property Phone = new Property(8, String.class, "phone", false, "PHONE");
        public final static Property Email = new Property(9, String.class, "email", false, "EMAIL");
        public final static Property OpenWeekdays = new Property(10, String.class, "openWeekdays", false, "OPEN_WEEKDAYS");
        public final static Property CloseWeekdays = new Property(11, String.class, "closeWeekdays", false, "CLOSE_WEEKDAYS");
        public final static Property OpenSaturday = new Property(12, String.class, "openSaturday", false, "OPEN_SATURDAY");
        public final static Property CloseSaturday = new Property(13, String.class, "closeSaturday", false, "CLOSE_SATURDAY");
        public final static Property OpenSunday = new Property(14, String.class, "openSunday", false, "OPEN_SUNDAY");
        public final static Property CloseSunday = new Property(15, String.class, "closeSunday", false, "CLOSE_SUNDAY");
        public final static Property MaxTyreWidth = new Property(16, int.class, "maxTyreWidth", false, "MAX_TYRE_WIDTH");
        public final static Property MaxHeight = new Property(17, int.class, "maxHeight", false, "MAX_HEIGHT");
        public final static Property MaxWidth = new Property(18, int.class, "maxWidth", false, "MAX_WIDTH");
        public final static Property Favorite = new Property(19, boolean.class, "favorite", false, "FAVORITE");
        /**
         * Unlike the primitive columns, LastUpdate is a nullable Long, so a missing value is
         * stored as SQL NULL.
         */
        public final static Property LastUpdate = new Property(20, Long.class, "lastUpdate", false, "LAST_UPDATE");
    }


    public CarwashDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Used by DaoSession, which passes itself so that attachEntity can link each attached Carwash
     * to the session.
     */
    public CarwashDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS "CARWASH", so
        // running it on an existing table does nothing; with false, SQLite reports an error when
        // the table is already there.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is INTEGER PRIMARY KEY, so SQLite uses it as the row id and assigns a value when an
        // insert leaves it NULL; the NOT NULL columns correspond to the primitive fields in
        // Properties.
        db.execSQL("CREATE TABLE " + constraint + "\"CARWASH\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ID_SERVER\" INTEGER," + // 1: idServer
                "\"NAME\" TEXT," + // 2: name
                "\"STREET\" TEXT," + // 3: street
                "\"ZIP\" TEXT," + // 4: zip
                "\"CITY\" TEXT," + // 5: city
                "\"LATITUDE\" REAL NOT NULL ," + // 6: latitude
                "\"LONGITUDE\" REAL NOT NULL ," + // 7: longitude
                "\"PHONE\" TEXT," + // 8: phone
                "\"EMAIL\" TEXT," + // 9: email
                "\"OPEN_WEEKDAYS\" TEXT," + // 10: openWeekdays
                "\"CLOSE_WEEKDAYS\" TEXT," + // 11: closeWeekdays
                "\"OPEN_SATURDAY\" TEXT," + // 12: openSaturday
                "\"CLOSE_SATURDAY\" TEXT," + // 13: closeSaturday
                "\"OPEN_SUNDAY\" TEXT," + // 14: openSunday
                "\"CLOSE_SUNDAY\" TEXT," + // 15: closeSunday
                "\"MAX_TYRE_WIDTH\" INTEGER NOT NULL ," + // 16: maxTyreWidth
                "\"MAX_HEIGHT\" INTEGER NOT NULL ," + // 17: maxHeight
                "\"MAX_WIDTH\" INTEGER NOT NULL ," + // 18: maxWidth
                "\"FAVORITE\" INTEGER NOT NULL ," + // 19: favorite
                "\"LAST_UPDATE\" INTEGER);"); // 20: lastUpdate
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping an absent table makes SQLite raise an error;
        // DaoMaster.DevOpenHelper passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"CARWASH\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement from the entity through greenDAO's Database wrapper.
     * Parameter n+1 carries the column with ordinal n, so latitude (ordinal 6) goes to parameter 7
     * and lastUpdate (ordinal 20) to parameter 21.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Carwash entity) {
        // The statement object is reused across entities, so old bindings are cleared first. A
        // null field then leaves its parameter unbound, which SQLite treats as NULL, instead of
        // keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id is left unbound so that an insert lets SQLite choose the row id;
        // updateKeyAfterInsert then copies it into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer idServer = entity.getIdServer();
        if (idServer != null) {
            stmt.bindLong(2, idServer);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String street = entity.getStreet();
        if (street != null) {
            stmt.bindString(4, street);
        }
 
        String zip = entity.getZip();
        if (zip != null) {
            stmt.bindString(5, zip);
        }
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(6, city);
        }
        // Latitude and longitude are primitive doubles and are bound without a null check,
        // matching their NOT NULL columns.
        stmt.bindDouble(7, entity.getLatitude());
        stmt.bindDouble(8, entity.getLongitude());
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(9, phone);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(10, email);
        }
 
        String openWeekdays = entity.getOpenWeekdays();
        if (openWeekdays != null) {
            stmt.bindString(11, openWeekdays);
        }
 
        String closeWeekdays = entity.getCloseWeekdays();
        if (closeWeekdays != null) {
            stmt.bindString(12, closeWeekdays);
        }
 
        String openSaturday = entity.getOpenSaturday();
        if (openSaturday != null) {
            stmt.bindString(13, openSaturday);
        }
 
        String closeSaturday = entity.getCloseSaturday();
        if (closeSaturday != null) {
            stmt.bindString(14, closeSaturday);
        }
 
        String openSunday = entity.getOpenSunday();
        if (openSunday != null) {
            stmt.bindString(15, openSunday);
        }
 
        String closeSunday = entity.getCloseSunday();
        if (closeSunday != null) {
            stmt.bindString(16, closeSunday);
        }
        stmt.bindLong(17, entity.getMaxTyreWidth());
        stmt.bindLong(18, entity.getMaxHeight());
        stmt.bindLong(19, entity.getMaxWidth());
        // favorite is stored as 1 for true and 0 for false; readEntity turns any non-zero value
        // back into true.
        stmt.bindLong(20, entity.getFavorite() ? 1L: 0L);
 
        Long lastUpdate = entity.getLastUpdate();
        if (lastUpdate != null) {
            stmt.bindLong(21, lastUpdate);
        }
    }

    /**
     * Same binding as the Database variant above, but for the platform SQLiteStatement. The two
     * must be changed together, or inserts and updates would write different column layouts
     * depending on which statement type the base class uses.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Carwash entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer idServer = entity.getIdServer();
        if (idServer != null) {
            stmt.bindLong(2, idServer);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String street = entity.getStreet();
        if (street != null) {
            stmt.bindString(4, street);
        }
 
        String zip = entity.getZip();
        if (zip != null) {
            stmt.bindString(5, zip);
        }
 
        String city = entity.getCity();
        if (city != null) {
            stmt.bindString(6, city);
        }
        stmt.bindDouble(7, entity.getLatitude());
        stmt.bindDouble(8, entity.getLongitude());
 
        String phone = entity.getPhone();
        if (phone != null) {
            stmt.bindString(9, phone);
        }
 
        String email = entity.getEmail();
        if (email != null) {
            stmt.bindString(10, email);
        }
 
        String openWeekdays = entity.getOpenWeekdays();
        if (openWeekdays != null) {
            stmt.bindString(11, openWeekdays);
        }
 
        String closeWeekdays = entity.getCloseWeekdays();
        if (closeWeekdays != null) {
            stmt.bindString(12, closeWeekdays);
        }
 
        String openSaturday = entity.getOpenSaturday();
        if (openSaturday != null) {
            stmt.bindString(13, openSaturday);
        }
 
        String closeSaturday = entity.getCloseSaturday();
        if (closeSaturday != null) {
            stmt.bindString(14, closeSaturday);
        }
 
        String openSunday = entity.getOpenSunday();
        if (openSunday != null) {
            stmt.bindString(15, openSunday);
        }
 
        String closeSunday = entity.getCloseSunday();
        if (closeSunday != null) {
            stmt.bindString(16, closeSunday);
        }
        stmt.bindLong(17, entity.getMaxTyreWidth());
        stmt.bindLong(18, entity.getMaxHeight());
        stmt.bindLong(19, entity.getMaxWidth());
        stmt.bindLong(20, entity.getFavorite() ? 1L: 0L);
 
        Long lastUpdate = entity.getLastUpdate();
        if (lastUpdate != null) {
            stmt.bindLong(21, lastUpdate);
        }
    }

    /**
     * Runs the base attach step first, then gives the entity this DAO's session.
     */
    @Override
    protected final void attachEntity(Carwash entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads only the key column at offset, the first of the entity's columns, and returns null
        // for a NULL _id.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Carwash readEntity(Cursor cursor, int offset) {
        // Builds a new Carwash from the cursor row, reading column offset+n for the property with
        // ordinal n; the offset lets the entity's columns start after other columns in the same
        // cursor. Nullable columns are checked with isNull so that SQL NULL becomes a Java null,
        // while NOT NULL columns are read directly. The constructor arguments must stay in ordinal
        // order.
        Carwash entity = new Carwash( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // idServer
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // street
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // zip
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // city
            cursor.getDouble(offset + 6), // latitude
            cursor.getDouble(offset + 7), // longitude
            cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8), // phone
            cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9), // email
            cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10), // openWeekdays
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // closeWeekdays
            cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12), // openSaturday
            cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13), // closeSaturday
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14), // openSunday
            cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15), // closeSunday
            cursor.getInt(offset + 16), // maxTyreWidth
            cursor.getInt(offset + 17), // maxHeight
            cursor.getInt(offset + 18), // maxWidth
            cursor.getShort(offset + 19) != 0, // favorite
            cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20) // lastUpdate
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Carwash entity, int offset) {
        // Overwrites every field of an existing entity, the id included, using the same column
        // positions and null rules as the readEntity that constructs a new object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdServer(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setStreet(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setZip(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCity(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setLatitude(cursor.getDouble(offset + 6));
        entity.setLongitude(cursor.getDouble(offset + 7));
        entity.setPhone(cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8));
        entity.setEmail(cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9));
        entity.setOpenWeekdays(cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10));
        entity.setCloseWeekdays(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setOpenSaturday(cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12));
        entity.setCloseSaturday(cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13));
        entity.setOpenSunday(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
        entity.setCloseSunday(cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15));
        entity.setMaxTyreWidth(cursor.getInt(offset + 16));
        entity.setMaxHeight(cursor.getInt(offset + 17));
        entity.setMaxWidth(cursor.getInt(offset + 18));
        // Uses getShort with a non-zero test, so a stored 1 reads as true and 0 reads as false.
        entity.setFavorite(cursor.getShort(offset + 19) != 0);
        entity.setLastUpdate(cursor.isNull(offset + 20) ? null : cursor.getLong(offset + 20));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Carwash entity, long rowId) {
        // Called after an insert with the row id SQLite assigned, so the entity's id now matches
        // its row and later updates and deletes find it.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Carwash entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Carwash entity) {
        // Unlike getKey there is no null check, so the entity must not be null; a Carwash without
        // an id reports false.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Constant true; the three-argument readEntity sets every column through setters, so the
        // base class may refresh a loaded Carwash in place.
        return true;
    }
    
    /** Loads the car wash with the given key, its "programme" wash packages resolved; null if there is none. */
    public Carwash loadDeep(Long key) {
        // load uses the base class lookup, and getProgramme runs only on a found entity, so a
        // missing key returns null without touching related data.
        Carwash entity = load(key);
        if (entity != null) {
            entity.getProgramme();
        }
        return entity;
    }

}
