/*
 * Sets up the shared preferences helper once per process, before any activity is created.
 */
package com.peldevik.provider;

import android.app.Application;

import com.peldevik.provider.utility.PreferencesHelper;

public class PeldevikApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        PreferencesHelper.getInstance().init(this);
    }
}
