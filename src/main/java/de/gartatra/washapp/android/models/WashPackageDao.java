/*
 * Maps WashPackage objects to rows of the WASH_PACKAGE table through the greenDAO AbstractDao base
 * class. The bind methods copy fields into statement parameters, and the readEntity methods copy
 * cursor columns back, both in the column order fixed by Properties. _queryCarwash_Programme lists
 * the packages of one carwash key through a cached query, while the deep load methods join CARWASH
 * so one row fills both a package and its carwash. The session field, the cached query and the
 * cached deep SELECT text are shared by all calls on one instance.
 */
package de.gartatra.washapp.android.models;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;
import org.greenrobot.greendao.internal.SqlUtils;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/** 
 * DAO for table "WASH_PACKAGE".
*/
public class WashPackageDao extends AbstractDao<WashPackage, Long> {

    public static final String TABLENAME = "WASH_PACKAGE";

    /**
     * Set only by the two-argument constructor; getSelectDeep and loadCurrentDeep call
     * getCarwashDao on it.
     */
    private DaoSession daoSession;

    /**
     * Properties of entity WashPackage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals give each column's cursor offset and, plus one, its statement binding index;
         * they must match the order in createTable.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IdServer = new Property(1, Integer.class, "idServer", false, "ID_SERVER");
        public final static Property Name = new Property(2, String.class, "name", false, "NAME");
        public final static Property Price = new Property(3, Double.class, "price", false, "PRICE");
        public final static Property CarwashToWashPackagesKey = new Property(4, Long.class, "carwashToWashPackagesKey", false, "CARWASH_TO_WASH_PACKAGES_KEY");
    }

    /**
     * Built once on the first call of _queryCarwash_Programme and then reused for every carwash
     * key.
     */
    private Query<WashPackage> carwash_ProgrammeQuery;

    public WashPackageDao(DaoConfig config) {
        super(config);
    }
    
    public WashPackageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id as INTEGER PRIMARY KEY aliases SQLite's rowid, so an insert with an unbound id gets
        // a new value, which updateKeyAfterInsert writes back.
        db.execSQL("CREATE TABLE " + constraint + "\"WASH_PACKAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ID_SERVER\" INTEGER," + // 1: idServer
                "\"NAME\" TEXT," + // 2: name
                "\"PRICE\" REAL," + // 3: price
                "\"CARWASH_TO_WASH_PACKAGES_KEY\" INTEGER);"); // 4: carwashToWashPackagesKey
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"WASH_PACKAGE\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, WashPackage entity) {
        // Clearing first matters because the statement is reused: a null field is simply not
        // bound, and only the clear makes it go in as NULL instead of the previous entity's value.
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
 
        Double price = entity.getPrice();
        if (price != null) {
            stmt.bindDouble(4, price);
        }
 
        Long carwashToWashPackagesKey = entity.getCarwashToWashPackagesKey();
        if (carwashToWashPackagesKey != null) {
            stmt.bindLong(5, carwashToWashPackagesKey);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, WashPackage entity) {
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
 
        Double price = entity.getPrice();
        if (price != null) {
            stmt.bindDouble(4, price);
        }
 
        Long carwashToWashPackagesKey = entity.getCarwashToWashPackagesKey();
        if (carwashToWashPackagesKey != null) {
            stmt.bindLong(5, carwashToWashPackagesKey);
        }
    }

    @Override
    protected final void attachEntity(WashPackage entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of the row, at the caller's offset.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public WashPackage readEntity(Cursor cursor, int offset) {
        // Each column is null-checked because the Cursor number getters may return 0 for NULL,
        // which would turn a missing value into zero.
        WashPackage entity = new WashPackage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // idServer
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3), // price
            cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4) // carwashToWashPackagesKey
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, WashPackage entity, int offset) {
        // Overwrites every field of an existing entity, setting fields to null where the columns
        // are NULL.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdServer(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setPrice(cursor.isNull(offset + 3) ? null : cursor.getDouble(offset + 3));
        entity.setCarwashToWashPackagesKey(cursor.isNull(offset + 4) ? null : cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(WashPackage entity, long rowId) {
        // Copies the SQLite row id into the entity so it gains its key after insert.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(WashPackage entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(WashPackage entity) {
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the "programme" to-many relationship of Carwash. */
    public List<WashPackage> _queryCarwash_Programme(Long carwashKey) {
        // The lock guards only the one-time build, so two threads cannot both create the query.
        synchronized (this) {
            if (carwash_ProgrammeQuery == null) {
                QueryBuilder<WashPackage> queryBuilder = queryBuilder();
                // eq(null) puts a placeholder parameter in the WHERE clause; setParameter(0, ...)
                // below fills it on each call.
                queryBuilder.where(Properties.CarwashToWashPackagesKey.eq(null));
                carwash_ProgrammeQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives each thread its own query copy, so setting the parameter does not
        // race with other threads. Example: carwashKey 7 lists the packages whose
        // CARWASH_TO_WASH_PACKAGES_KEY is 7.
        Query<WashPackage> query = carwash_ProgrammeQuery.forCurrentThread();
        query.setParameter(0, carwashKey);
        return query.list();
    }

    private String selectDeep;

    protected String getSelectDeep() {
        // Built lazily and cached. The text lists the five package columns under alias T, then all
        // CARWASH columns under T0, and ends in a space so a WHERE clause can follow.
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getCarwashDao().getAllColumns());
            builder.append(" FROM WASH_PACKAGE T");
            // LEFT JOIN keeps packages without a matching carwash; their T0 columns are then NULL.
            builder.append(" LEFT JOIN CARWASH T0 ON T.\"CARWASH_TO_WASH_PACKAGES_KEY\"=T0.\"_id\"");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected WashPackage loadCurrentDeep(Cursor cursor, boolean lock) {
        // Reads the package from column 0; the carwash columns start right after the package's
        // five, at offset 5.
        WashPackage entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        Carwash carwash = loadCurrentOther(daoSession.getCarwashDao(), cursor, offset);
        entity.setCarwash(carwash);

        return entity;    
    }

    /**
     * Loads one package with its carwash by primary key; a null key returns null without a query.
     */
    public WashPackage loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        // The key is passed as a string argument for the primary-key condition appended above.
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            // No row gives null, and more than one row throws; with two rows, for example, the
            // message ends in "count was 2". The cursor closes in every case.
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }
    
    /** Reads all available rows from the given cursor and returns a list of new WashPackage objects. */
    public List<WashPackage> loadAllDeepFromCursor(Cursor cursor) {
        // Does not close the cursor; the list is presized to its count. An empty cursor returns an
        // empty list without touching the identity scope.
        int count = cursor.getCount();
        List<WashPackage> list = new ArrayList<WashPackage>(count);
        
        if (cursor.moveToFirst()) {
            // The scope is locked once for the whole loop, which is why each row loads with lock
            // false.
            if (identityScope != null) {
                identityScope.lock();
                identityScope.reserveRoom(count);
            }
            
            boolean hasNext;
            do {
                try {
                    list.add(loadCurrentDeep(cursor, false));
                    hasNext = cursor.moveToNext();
                } catch (Throwable th) {
                    // Unlocks before rethrowing so a failing row does not leave the scope locked.
                    if (identityScope != null) {
                        identityScope.unlock();
                    }
                    throw th;
                }
            } while (hasNext);
            if (identityScope != null) {
                identityScope.unlock();
            }
        }
        return list;
    }
    
    protected List<WashPackage> loadDeepAllAndCloseCursor(Cursor cursor) {
        // Closes the cursor even when loading throws.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<WashPackage> queryDeep(String where, String... selectionArg) {
        // where is appended right after the join text, so it must bring its own keyword, for
        // example WHERE T."NAME"=?, with one selectionArg per ?.
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

}
