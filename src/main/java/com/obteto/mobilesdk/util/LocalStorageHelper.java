/*
 * Provides a stable per-install player identifier. The first call generates a random UUID and
 * saves it in private SharedPreferences; later calls return the saved value until app data is
 * cleared.
 */
package com.obteto.mobilesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class LocalStorageHelper {
    private static final String PREF = "com.obteto.mobileapidev.domains";
    private static final String PLAYER_UUID = "player_uuid";

    public static String getPlayerUUID(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String playerUUID = prefs.getString(PLAYER_UUID, null);
        // A null value means no identifier was saved yet.
        if (playerUUID == null) {
            playerUUID = UUID.randomUUID().toString();
            savePlayerUUID(ctx, playerUUID);
        }
        return playerUUID;
    }

    private static void savePlayerUUID(Context ctx, String uuid) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PLAYER_UUID, uuid);
        edit.commit();
    }

}
