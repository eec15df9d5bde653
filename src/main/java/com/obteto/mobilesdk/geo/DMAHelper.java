/*
 * Looks up a region code for a city and state in a SQLite database that ships as a raw resource.
 * The constructor copies that database into the app's data directory when it is missing and opens
 * it. It then starts a greenDAO session, which getDMACode queries by exact city and state match.
 */
package com.obteto.mobilesdk.geo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.obteto.mobilesdk.R;
import com.obteto.mobilesdk.util.Log;
import com.obteto.mobilesdk.util.VVUtils;

import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.WhereCondition;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class DMAHelper {
    private DaoSession daoSession;
    private SQLiteDatabase db;

    public DMAHelper(Context ctx) {
        createDbIfNeeded(ctx);
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public int getDMACode(String city, String state) {
        Query<City> query = daoSession.queryBuilder(City.class).
                                where(CityDao.Properties.City.eq(city), 
                                        new WhereCondition[]{CityDao.Properties.State.eq(state)}).
                                build();
        // The query runs once for this check and again for the read, and the first match's region
        // code is returned; with no match the result is 0.
        if (query.list().size() > 0) {
            return query.list().get(0).getRegion_code();
        }
        return 0;
    }

    private void createDbIfNeeded(Context ctx) {
        // if there's no db, and no table...add db/tables
        File f = new File(VVUtils.getDataDir(ctx) + "databases/volar");
        // The bundled database is copied whenever the file is missing, even in an existing folder.
        if (!f.exists()) {
            // mkdirs creates the "volar" folder itself, so that dma.sqlite can then be written
            // inside it.
            f.mkdirs();
        }
        if (!new File(f,"dma.sqlite").exists()) {
            copyDB(ctx);
        }
        // Opens the copied file, creating an empty database if the copy failed.
        db = SQLiteDatabase.openDatabase(VVUtils.getDataDir(ctx) + "databases/volar/dma.sqlite", null, SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    private void copyDB(Context ctx) {
        byte[] buffer = new byte[1024];
        InputStream is = null;
        BufferedInputStream bis = null;
        FileOutputStream fos = null;
        String destPath = VVUtils.getDataDir(ctx) + "databases/volar/dma.sqlite";
        try {
            is = ctx.getResources().openRawResource(R.raw.dma);
            bis = new BufferedInputStream(is);

            // FileOutputStream creates the target file, or truncates it if it already exists.
            fos = new FileOutputStream(destPath);
            int read;
            // Copies in 1 KB chunks until read returns -1 at the end of the resource.
            while ((read = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
            }

        } catch (Exception e) {
            // A failed copy is only logged, and the constructor goes on to open the database path.
            Log.e("loadLib", e);

        } finally {
            // Each close has its own try, so one that fails or finds no opened stream does not
            // stop the others.
            try {
                fos.close();
            } catch (Throwable ignored) {
            }

            try {
                bis.close();
            } catch (Throwable ignored) {
            }

            try {
                is.close();
            } catch (Throwable ignored) {
            }
        }
    }
}
