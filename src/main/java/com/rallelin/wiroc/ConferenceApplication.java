/*
 * Initialises the shared ImageLoader once at startup so any screen can call displayImage, and
 * lazily creates a single analytics Tracker the first time one is asked for.
 */
package com.rallelin.wiroc;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * Application: sets up the image loader for every screen and hands out the one analytics tracker.
 */
public class ConferenceApplication extends Application {

    private static final String TRACKING_ID = "UA-00000000-1";

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * synchronized so two threads asking at once cannot both see null and create two trackers;
     * every later call returns the same instance.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
        }
        return tracker;
    }
}
