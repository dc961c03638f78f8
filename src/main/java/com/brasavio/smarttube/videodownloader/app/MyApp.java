/*
 * Runs once when the process starts. It publishes itself in a static field, so code without a
 * Context can reach it. On Android 8 and later it registers the two notification channels that
 * downloads post to. It also holds process-wide state that outlives any single activity: the
 * holder for the back-press listener and the interstitial stage string.
 */
package com.brasavio.smarttube.videodownloader.app;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

public class MyApp extends Application {
    /**
     * Assigned only in onCreate, so it is null until the Application has been created and set from
     * then on.
     */
    public static MyApp instance;
    /** Back presses go to this listener while it is set. */
    public static final FinishListenerHolder finishListenerHolder = new FinishListenerHolder();
    /** "first" until the interstitial shown on a site tap is closed, then "second". */
    public String interstitialStage;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // DownService posts progress to "download_01" and finish notices to "download_02".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists only updates its name, so running this on
            // every start does no harm.
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("download_01", "Download progress", NotificationManager.IMPORTANCE_LOW));
            manager.createNotificationChannel(new NotificationChannel("download_02", "Download finished", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    public String getInterstitialStage() {
        return interstitialStage;
    }

    public void setInterstitialStage(String interstitialStage) {
        this.interstitialStage = interstitialStage;
    }

    /**
     * A mutable box behind the final static field, so the field stays final while the listener it
     * carries changes; storing null ends the redirect.
     */
    public static class FinishListenerHolder {
        private ActivityMainApp.ActivityFinishListener listener;

        public ActivityMainApp.ActivityFinishListener getListener() {
            return listener;
        }

        public void setListener(ActivityMainApp.ActivityFinishListener listener) {
            this.listener = listener;
        }
    }
}
