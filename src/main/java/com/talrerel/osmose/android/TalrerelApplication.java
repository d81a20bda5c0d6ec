package com.talrerel.osmose.android;

import android.app.Application;

import com.talrerel.osmose.android.acovapro.R;
import com.talrerel.osmose.android.api.ApiManager;
import com.talrerel.osmose.android.data.DataSync;
import com.talrerel.osmose.android.util.AppPreferences;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * The application: preferences, api addresses and the core (settings, files, texts, storage and
 * databases) are set up before any screen opens.
 */
public class TalrerelApplication extends Application {

    /** Plain client for file downloads; the api client is built from it. */
    public static final OkHttpClient defaultHttpClient = new OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    private static TalrerelApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppPreferences.initialize(this);
        ApiManager.loadEntries(this);
        DataSync.initialize(this);
    }

    /** Sent with every api call. */
    public static String getApplicationId() {
        return instance.getPackageName();
    }

    public static boolean isDebugMode() {
        return instance.getResources().getBoolean(R.bool.debug_mode);
    }

    /** Data validation: files are only checked (HEAD), and reports are written. */
    public static boolean isDataValidationEnabled() {
        return instance.getResources().getBoolean(R.bool.data_validation_mode);
    }
}
