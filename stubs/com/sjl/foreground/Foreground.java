/*
 * Stand-in for com.sjl.foreground.Foreground, written for this project from its callers: follows
 * the application's activities and tells its listeners when the app comes to the foreground, or
 * goes to the background, which it does once no activity has been resumed for a short while.
 */
package com.sjl.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Foreground implements Application.ActivityLifecycleCallbacks {
    private static final long CHECK_DELAY = 500;

    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public interface Binding {
        void unbind();
    }

    private static Foreground instance;

    private final Application application;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable goneToBackground = new Runnable() {
        @Override
        public void run() {
            foreground = false;
            for (Listener listener : listeners)
                listener.onBecameBackground();
        }
    };
    private boolean foreground;

    private Foreground(Application application) {
        this.application = application;
    }

    /** Registers with the application once; later calls for the same application do nothing. */
    public static Foreground init(Application application) {
        if (instance == null || instance.application != application) {
            instance = new Foreground(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public static Foreground get() {
        if (instance == null)
            throw new IllegalStateException("Foreground is not initialised");
        return instance;
    }

    public Binding addListener(final Listener listener) {
        listeners.add(listener);
        return new Binding() {
            @Override
            public void unbind() {
                listeners.remove(listener);
            }
        };
    }

    /** Counts the app as in front without telling the listeners. */
    public void setIsForegroundWithoutNotification() {
        handler.removeCallbacks(goneToBackground);
        foreground = true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        handler.removeCallbacks(goneToBackground);
        boolean wasBackground = !foreground;
        foreground = true;
        if (wasBackground)
            for (Listener listener : listeners)
                listener.onBecameForeground();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        handler.removeCallbacks(goneToBackground);
        if (foreground)
            handler.postDelayed(goneToBackground, CHECK_DELAY);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
