package com.bridatix.weeknd.aslam;

import android.app.Application;

import java.io.File;

/**
 * Hands the classes that have no Context of their own what they need from the application.
 */
public class AudioPlayerApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.context = getApplicationContext();
        AudioCacheMap.directory = new File(getCacheDir(), "audio").getAbsolutePath();
    }
}
