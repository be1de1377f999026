/*
 * Initializes the shared ImageLoader singleton with default settings when the application process
 * starts, so the list adapters can call getInstance().displayImage without any setup of their own.
 */
package com.fenrafen.vidoz.player.xuye;

import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Sets up the image loader before any screen uses it.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }
}
