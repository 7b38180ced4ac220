package com.example.carson_ho.webview_demo;

import android.app.Application;

/**
 * Keeps the application object where code without a Context (Admonitor) can reach it.
 */
public class MainApplication extends Application {
    /**
     * Null until onCreate runs; Android runs it once per process, before any activity.
     */
    public static Application application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }
}
