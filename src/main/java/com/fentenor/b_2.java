/*
 * Creates a random UUID client id on first use and stores it under client_id in the private
 * ADHOC_CLIENT preferences, so later calls and later runs return the same id.
 */
package com.fentenor;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This install's client id: made once at random and kept in SharedPreferences.
 */
public class b_2 {
    private static final String KEY_CLIENT_ID = "client_id";
    private final SharedPreferences mPreferences;

    private b_2(Context context) {
        mPreferences = context.getSharedPreferences("ADHOC_CLIENT", Context.MODE_PRIVATE);
    }

    public static b_2 a(Context context) {
        return new b_2(context);
    }

    public synchronized String a() {
        String clientId = mPreferences.getString(KEY_CLIENT_ID, null);
        if (clientId == null) {
            clientId = UUID.randomUUID().toString();
            // commit writes synchronously, so the id is on disk before it is returned.
            mPreferences.edit().putString(KEY_CLIENT_ID, clientId).commit();
        }
        return clientId;
    }
}
