/*
 * Maps Usage objects to and from rows of the USAGE SQLite table for greenDAO's AbstractDao, which
 * performs insert, update, load and query through the hooks here. Every column is nullable in both
 * the table and the entity, so each value is null-checked when written and when read. A Java null
 * and SQL NULL stand for each other. The ordinal of each entry in Properties is the cursor column
 * used by readEntity, one less than the statement parameter used by bindValues, and the position
 * in the CREATE TABLE text. Unlike CarwashDao, this DAO keeps no session reference and attaches
 * none to its entities.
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
 * DAO for table "USAGE".
*/
public class UsageDao extends AbstractDao<Usage, Long> {

    /**
     * Matches the quoted table name used by createTable and dropTable.
     */
    public static final String TABLENAME = "USAGE";

    /**
     * Properties of entity Usage.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each Property takes its ordinal, Java type, field name, primary-key flag and column
         * name. Only Id is the key, and the ordinals 0 to 10 must follow the column order in
         * createTable, bindValues and readEntity.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property IdServer = new Property(1, Integer.class, "idServer", false, "ID_SERVER");
        public final static Property Date = new Property(2, Long.class, "date", false, "DATE");
        public final static Property CarwashName = new Property(3, String.class, "carwashName", false, "CARWASH_NAME");
        public final static Property PackageName = new Property(4, String.class, "packageName", false, "PACKAGE_NAME");
        public final static Property CatalogPrice = new Property(5, Double.class, "catalogPrice", false, "CATALOG_PRICE");
        public final static Property FinalPrice = new Property(6, Double.class, "finalPrice", false, "FINAL_PRICE");
        /**
         * Integer properties such as Discount, Year and Month are written with bindLong, which
         * widens the value, and read back with getInt.
         */
        public final static Property Discount = new Property(7, Integer.class, "discount", false, "DISCOUNT");
        public final static Property DiscountPrice = new Property(8, Double.class, "discountPrice", false, "DISCOUNT_PRICE");
        public final static Property Year = new Property(9, Integer.class, "year", false, "YEAR");
        public final static Property Month = new Property(10, Integer.class, "month", false, "MONTH");
    }


    public UsageDao(DaoConfig config) {
        super(config);
    }
    
    /**
     * Used by DaoSession; the session is passed only to the base class and is not kept in a field.
     */
    public UsageDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // IF NOT EXISTS is added only when ifNotExists is true; without it, SQLite errors when
        // USAGE already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // No column is NOT NULL, and _id as INTEGER PRIMARY KEY is SQLite's row id, assigned
        // automatically when an insert leaves it NULL.
        db.execSQL("CREATE TABLE " + constraint + "\"USAGE\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"ID_SERVER\" INTEGER," + // 1: idServer
                "\"DATE\" INTEGER," + // 2: date
                "\"CARWASH_NAME\" TEXT," + // 3: carwashName
                "\"PACKAGE_NAME\" TEXT," + // 4: packageName
                "\"CATALOG_PRICE\" REAL," + // 5: catalogPrice
                "\"FINAL_PRICE\" REAL," + // 6: finalPrice
                "\"DISCOUNT\" INTEGER," + // 7: discount
                "\"DISCOUNT_PRICE\" REAL," + // 8: discountPrice
                "\"YEAR\" INTEGER," + // 9: year
                "\"MONTH\" INTEGER);"); // 10: month
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, a missing table is an error; DevOpenHelper passes true.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"USAGE\"";
        db.execSQL(sql);
    }

    /**
     * Fills an insert or update statement through greenDAO's Database wrapper. The column with
     * ordinal n goes to parameter n+1, so date (ordinal 2) is parameter 3 and month (ordinal 10)
     * is parameter 11.
     */
    @Override
    protected final void bindValues(DatabaseStatement stmt, Usage entity) {
        // Clearing first matters because the statement is reused. A null field leaves its
        // parameter unbound, which SQLite reads as NULL, rather than keeping the value of the
        // previously bound Usage.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // Leaving a null id unbound lets SQLite pick the row id on insert; updateKeyAfterInsert
        // stores it back.
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer idServer = entity.getIdServer();
        if (idServer != null) {
            stmt.bindLong(2, idServer);
        }
 
        Long date = entity.getDate();
        if (date != null) {
            stmt.bindLong(3, date);
        }
 
        String carwashName = entity.getCarwashName();
        if (carwashName != null) {
            stmt.bindString(4, carwashName);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(5, packageName);
        }
 
        Double catalogPrice = entity.getCatalogPrice();
        // The boxed price is unboxed only after the null check, so a missing price becomes NULL
        // rather than causing a NullPointerException.
        if (catalogPrice != null) {
            stmt.bindDouble(6, catalogPrice);
        }
 
        Double finalPrice = entity.getFinalPrice();
        if (finalPrice != null) {
            stmt.bindDouble(7, finalPrice);
        }
 
        Integer discount = entity.getDiscount();
        if (discount != null) {
            // The Integer discount is widened to long for bindLong; readEntity reads it back with
            // getInt.
            stmt.bindLong(8, discount);
        }
 
        Double discountPrice = entity.getDiscountPrice();
        if (discountPrice != null) {
            stmt.bindDouble(9, discountPrice);
        }
 
        Integer year = entity.getYear();
        if (year != null) {
            stmt.bindLong(10, year);
        }
 
        Integer month = entity.getMonth();
        if (month != null) {
            stmt.bindLong(11, month);
        }
    }

    /**
     * Same binding for the platform SQLiteStatement; both variants must keep identical parameter
     * positions so that either statement type writes the same row.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, Usage entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        Integer idServer = entity.getIdServer();
        if (idServer != null) {
            stmt.bindLong(2, idServer);
        }
 
        Long date = entity.getDate();
        if (date != null) {
            stmt.bindLong(3, date);
        }
 
        String carwashName = entity.getCarwashName();
        if (carwashName != null) {
            stmt.bindString(4, carwashName);
        }
 
        String packageName = entity.getPackageName();
        if (packageName != null) {
            stmt.bindString(5, packageName);
        }
 
        Double catalogPrice = entity.getCatalogPrice();
        if (catalogPrice != null) {
            stmt.bindDouble(6, catalogPrice);
        }
 
        Double finalPrice = entity.getFinalPrice();
        if (finalPrice != null) {
            stmt.bindDouble(7, finalPrice);
        }
 
        Integer discount = entity.getDiscount();
        if (discount != null) {
            stmt.bindLong(8, discount);
        }
 
        Double discountPrice = entity.getDiscountPrice();
        if (discountPrice != null) {
            stmt.bindDouble(9, discountPrice);
        }
 
        Integer year = entity.getYear();
        if (year != null) {
            stmt.bindLong(10, year);
        }
 
        Integer month = entity.getMonth();
        if (month != null) {
            stmt.bindLong(11, month);
        }
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // Reads the _id column at the given offset; NULL gives a null key.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Usage readEntity(Cursor cursor, int offset) {
        // Builds a new Usage from column offset+n for ordinal n, so its columns may start anywhere
        // in a wider cursor. Each column goes through isNull first so that SQL NULL turns into a
        // Java null.
        Usage entity = new Usage( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1), // idServer
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // date
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // carwashName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // packageName
            cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5), // catalogPrice
            cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6), // finalPrice
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // discount
            cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8), // discountPrice
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // year
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10) // month
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Usage entity, int offset) {
        // Refills an existing Usage in place, the id included, with the same positions and null
        // handling as the readEntity that constructs a new object.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setIdServer(cursor.isNull(offset + 1) ? null : cursor.getInt(offset + 1));
        entity.setDate(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setCarwashName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setPackageName(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setCatalogPrice(cursor.isNull(offset + 5) ? null : cursor.getDouble(offset + 5));
        entity.setFinalPrice(cursor.isNull(offset + 6) ? null : cursor.getDouble(offset + 6));
        entity.setDiscount(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setDiscountPrice(cursor.isNull(offset + 8) ? null : cursor.getDouble(offset + 8));
        entity.setYear(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setMonth(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
     }
    
    /** @inheritdoc */
    @Override
    protected final Long updateKeyAfterInsert(Usage entity, long rowId) {
        // Receives the row id SQLite assigned during insert and stores it as the entity's id,
        // which getKey then returns for later updates and deletes.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Usage entity) {
        // A null entity gives a null key instead of an exception.
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    public boolean hasKey(Usage entity) {
        // Dereferences the entity without a check, so it must not be null; false means the Usage
        // has no id, for example before its first insert.
        return entity.getId() != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Constant true; the three-argument readEntity sets every column through setters, so the
        // base class may refresh a loaded Usage in place.
        return true;
    }

}
