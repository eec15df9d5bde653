/*
 * One greenDAO session over the DMA database, holding its own CityDao built from a copy of the
 * master's config.
 */
package com.obteto.mobilesdk.geo;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * greenDAO session over the DMA database; holds the CityDao.
 */
public class DaoSession extends AbstractDaoSession {
    private final CityDao cityDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type,
            Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // The config is cloned so each session gets its own identity scope instead of changing the
        // master's shared one; the type chosen decides whether this session caches City objects by
        // key.
        DaoConfig cityDaoConfig = daoConfigMap.get(CityDao.class).clone();
        cityDaoConfig.initIdentityScope(type);
        cityDao = new CityDao(cityDaoConfig, this);
        registerDao(City.class, cityDao);
    }

    public CityDao getCityDao() {
        return cityDao;
    }
}
