/*
 * Application subclass that tracks whether the app's process is visible. In onCreate it registers
 * itself as an observer of ProcessLifecycleOwner. That owner's ON_START and ON_STOP events set
 * Common.isInForeground through Utils.runOnUiThread. MyFirebaseMessagingService reads the flag, so
 * an ended or answered push only ends the call while the app is in the background.
 */
package com.milatro.stringeeapp.service;

import android.app.Application;
import android.app.NotificationManager;
import android.util.Log;

import com.milatro.stringeeapp.common.Common;
import com.milatro.stringeeapp.common.Utils;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

public class LifecycleService extends Application implements LifecycleObserver {
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onAppBackgrounded() {
        Utils.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("AppLifecycle", "App in background");
                Common.isInForeground = false;
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onAppDestroyed() {
        Utils.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("AppLifecycle", "App in destroyed");
            }
        });
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onAppForegrounded() {
        Utils.runOnUiThread(new Runnable() {
            public void run() {
                Log.d("AppLifecycle", "App in foreground");
                Common.isInForeground = true;
            }
        });
    }

    public void onCreate() {
        super.onCreate();
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    }

    public void onTerminate() {
        super.onTerminate();
        Log.d("AppLifecycle", "App in onTerminate");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The call services also cancel notification 28011996 when a call ends or is rejected.
        // Here both ids are cancelled as the application terminates.
        notificationManager.cancel(14101997);
        notificationManager.cancel(28011996);
    }
}
