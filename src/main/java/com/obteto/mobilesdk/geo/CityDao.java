/*
 * Maps rows of the CITY table to City objects and back for greenDAO. Columns 0 to 3 are _id, CITY,
 * STATE and REGION_CODE; the Properties ordinals, the cursor offsets in readEntity and the bind
 * indices in bindValues (ordinal + 1) all rely on that order. The key is the nullable _id, which
 * is written back to the entity after an insert.
 */
package com.obteto.mobilesdk.geo;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table CITY (raw/dma), as greenDAO's generator writes it.
 */
public class CityDao extends AbstractDao<City, Long> {

    public static final String TABLENAME = "CITY";

    public static class Properties {
        /**
         * Each ordinal must match the column's position in the cursor reads and bindings below.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property City = new Property(1, String.class, "city", false, "CITY");
        public final static Property State = new Property(2, String.class, "state", false, "STATE");
        public final static Property Region_code = new Property(3, int.class, "region_code", false, "REGION_CODE");
    }

    public CityDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    @Override
    protected City readEntity(Cursor cursor, int offset) {
        // The offset is where this entity's columns start in the cursor, so it is not 0 in joined
        // queries; a NULL _id stays null.
        return new City(cursor.isNull(offset) ? null : cursor.getLong(offset), cursor.getString(offset + 1),
                cursor.getString(offset + 2), cursor.getInt(offset + 3));
    }

    @Override
    protected Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset) ? null : cursor.getLong(offset);
    }

    @Override
    protected void readEntity(Cursor cursor, City entity, int offset) {
        // This overload refreshes only the key and leaves the other fields untouched.
        entity.setId(cursor.isNull(offset) ? null : cursor.getLong(offset));
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, City entity) {
        stmt.clearBindings();
        // With a null id, slot 1 stays NULL, so SQLite assigns the row id on insert.
        if (entity.getId() != null) {
            stmt.bindLong(1, entity.getId());
        }
        // Android's bindString rejects null, so city and state must be set before the entity is
        // saved.
        stmt.bindString(2, entity.getCity());
        stmt.bindString(3, entity.getState());
        stmt.bindLong(4, entity.getRegion_code());
    }

    @Override
    protected Long updateKeyAfterInsert(City entity, long rowId) {
        // Keeps the SQLite row id on the entity so later updates and deletes can find it by key.
        entity.setId(rowId);
        return rowId;
    }

    @Override
    protected Long getKey(City entity) {
        return entity == null ? null : entity.getId();
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
