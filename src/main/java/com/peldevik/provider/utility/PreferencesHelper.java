/*
 * Wraps the app's default SharedPreferences as a singleton, storing string and long values by key.
 * init() must run with the application before any get or set, since every call uses the
 * preferences object it stores. Writes use commit(), so they finish on the calling thread before
 * returning.
 */
package com.peldevik.provider.utility;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.peldevik.provider.PeldevikApplication;

public class PreferencesHelper {

    public static final String KEY_BUSINESS_KEY = "business_key";

    public static final String KEY_RENNONIA_BUSINESS_KEY = "rennonia_business_key";
    public static final String KEY_EMV_NUMBER = "emv_number";
    public static final String KEY_EMV_LAST_CONTACTLESS_UPDATE_EPOCH = "emv_last_contactless_update_epoch";

    private SharedPreferences mSharedPreferences;

    private static PreferencesHelper sInstance;

    private PreferencesHelper() {
    }

    public static PreferencesHelper getInstance() {
        if (sInstance == null) {
            sInstance = new PreferencesHelper();
        }

        return sInstance;
    }

    public void init(PeldevikApplication application) {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(application.getApplicationContext());
    }

    public String getString(String key) {
        // A missing key yields an empty string, not null.
        return mSharedPreferences.getString(key, "");
    }

    public long getLong(String key) {
        // A missing key yields 0.
        return mSharedPreferences.getLong(key, 0);
    }

    public void setString(String key, String value) {
        // commit() writes synchronously and its boolean result is discarded.
        mSharedPreferences.edit().putString(key, value).commit();
    }

    public void setLong(String key, long value) {
        mSharedPreferences.edit().putLong(key, value).commit();
    }
}
