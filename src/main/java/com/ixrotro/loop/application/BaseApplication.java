/*
 * Stores the application object in a static field when it is constructed, so instance() can return
 * it from anywhere.
 */
package com.ixrotro.loop.application;

import android.app.Application;

public class BaseApplication extends Application {

    private static BaseApplication mApplication;

    public BaseApplication() {
        mApplication = this;
    }

    public static BaseApplication instance() {
        return mApplication;
    }
}
