/*
 * Installs a process-wide default uncaught exception handler before the rest of application
 * startup runs.
 */
package com.alveto.lockdown.base;

import android.app.Application;

import unnamed.CustomizedExceptionHandler;

public final class BaseApp extends Application {

    @Override
    public void onCreate() {
        Thread.setDefaultUncaughtExceptionHandler(new CustomizedExceptionHandler(getFilesDir() + "/StackTraces"));
        super.onCreate();
    }
}
