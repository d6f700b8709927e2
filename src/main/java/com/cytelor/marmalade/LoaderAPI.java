/*
 * Gives extensions static access to the running LoaderActivity, integer settings from the app's
 * manifest meta-data, debug logging, a thread sleep and suspend/resume notifications.
 * LoaderActivity.onCreate sets activity, so getActivity and s3eConfigGet depend on that having run
 * first. LoaderActivity's pause and resume call notifySuspendResume, which passes one event to
 * every registered listener.
 */
package com.cytelor.marmalade;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.cytelor.marmalade.event.SuspendResumeEvent;
import com.cytelor.marmalade.event.SuspendResumeListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the loader offers its extensions: the running activity, settings, logging, yielding and
 * suspend/resume events.
 */
public class LoaderAPI {
    /**
     * Package-private, so only code in this package can assign it; LoaderActivity.onCreate sets it
     * to each new instance, and nothing here clears it.
     */
    static LoaderActivity activity;
    /**
     * Copy-on-write, so notifySuspendResume iterates a snapshot, and listeners added or removed
     * during a notification do not disturb the loop in progress.
     */
    private static final List<SuspendResumeListener> suspendResumeListeners = new CopyOnWriteArrayList<>();

    public static void trace(String message) {
        Log.d("LoaderAPI", message);
    }

    public static LoaderActivity getActivity() {
        return activity;
    }

    /**
     * The integer meta-data of that name in the application's manifest entry, else defaultValue.
     */
    public static int s3eConfigGet(String name, int defaultValue) {
        try {
            Bundle metaData = activity.getPackageManager()
                    .getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // A manifest with no meta-data gives a null bundle; a missing name also yields
            // defaultValue through getInt's default.
            return metaData == null ? defaultValue : metaData.getInt(name, defaultValue);
        } catch (PackageManager.NameNotFoundException e) {
            return defaultValue;
        }
    }

    /**
     * Makes the calling thread wait for ms milliseconds.
     */
    public static void s3eDeviceYield(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Sleep clears the interrupt flag when it throws, so it is set again for callers to
            // see; the yield just ends early.
            Thread.currentThread().interrupt();
        }
    }

    public static void addSuspendResumeListener(SuspendResumeListener listener) {
        suspendResumeListeners.add(listener);
    }

    public static void removeSuspendResumeListener(SuspendResumeListener listener) {
        suspendResumeListeners.remove(listener);
    }

    static void notifySuspendResume(SuspendResumeEvent.EventType type) {
        SuspendResumeEvent event = new SuspendResumeEvent(type);
        // Listeners run in registration order on the calling thread and share the same event
        // object; one that throws stops the ones after it.
        for (SuspendResumeListener listener : suspendResumeListeners) {
            listener.onSuspendResumeEvent(event);
        }
    }
}
