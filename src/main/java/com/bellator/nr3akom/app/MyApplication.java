package com.bellator.nr3akom.app;

import android.app.Application;

/**
 * The application object; getInstance hands it out as a Context for code that has none of its own.
 */
public class MyApplication extends Application {
    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }
}
