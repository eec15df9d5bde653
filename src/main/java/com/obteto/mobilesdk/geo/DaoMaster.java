/*
 * Opens greenDAO over an existing SQLiteDatabase at schema version 1 and registers CityDao. Each
 * newSession builds a DaoSession that shares the database and the registered DAO configs; the
 * no-argument form uses a session identity scope.
 */
package com.obteto.mobilesdk.geo;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * greenDAO master of the DMA database that DMAHelper copies from raw/dma.
 */
public class DaoMaster extends AbstractDaoMaster {
    public static final int SCHEMA_VERSION = 1;

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        // Must run before newSession, because DaoSession looks up CityDao's config in
        // daoConfigMap.
        registerDaoClass(CityDao.class);
    }

    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}
