package com.torlano.lebanon;

import android.app.Application;

import com.torlano.library.model.Model;

/**
 * The app's start: joins the Lebanon settings to the library.
 */
public class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        new Model(this, new App());
    }
}
