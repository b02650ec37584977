/*
 * Tracks whether external storage is mounted and writeable, and tells registered listeners when
 * that state changes. startWatchingExternalStorage registers a receiver for mount and removal
 * broadcasts and reads the current state at once. Each broadcast then rereads the state through
 * updateExternalStorageState, which compares it with the cached available and writeable flags and
 * fires only the callbacks for real transitions. Listeners have to be added before watching
 * starts, or they miss the initial notifications.
 */
package com.mibeno.theweeklyapp.android.data.job;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.util.Log;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This is the external storage manager (e.g. writing to SD card) It observes
 * and handles the state of an external storage medium (e.g. SD card)
 * 
 */
public class ExternalStorageManager {

    // Callback interface
    public interface Listener {
        /**
         * Fired on a change from unavailable to mounted, whether read-only or writeable.
         */
        void onStorageBecomesAvailable();

        /**
         * Fired when storage becomes fully mounted while it was not writeable, after
         * onStorageBecomesAvailable if both change at once.
         */
        void onStorageBecomesWriteable();

        /**
         * Fired only when leaving an available state, so a card that was never available triggers
         * nothing.
         */
        void onStorageBecomesUnavailable();
    }

    /**
     * Cached result of the last check; both flags start false, so a first check on mounted storage
     * fires both available and writeable.
     */
    boolean available = false;
    boolean writeable = false;
    /**
     * Because this is a set, a listener added twice still gets one callback per change.
     */
    HashSet<Listener> listeners = new HashSet<ExternalStorageManager.Listener>();

    // -------------------------------------------------------------------------------------------

    /**
     * Update storage state. Update the available, writeable and listeners
     * variables appropriately
     */
    private void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (!available) {
                notifyAvailable();
            }
            if (!writeable) {
                notifyWriteable();
            }
            available = true;
            writeable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            if (!available) {
                notifyAvailable();
            }
            available = true;
            writeable = false;
        } else {
            // Any other state, such as removed, unmounted or shared, counts as unavailable.
            if (available) {
                notifyUnavailable();
            }
            available = false;
            writeable = false;
        }
        Log.i("ExternalStorage", getDebugStatus());
    }

    /**
     * Debug status
     */
    private String getDebugStatus() {
        return available ? (writeable ? "writeable" : "readonly") : "notavailable";
    }

    public void addListener(Listener l) {
        listeners.add(l);
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void notifyAvailable() {
        // The set is iterated directly, so callbacks must not add or remove listeners while it
        // runs.
        Iterator<Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onStorageBecomesAvailable();
        }
    }

    private void notifyWriteable() {
        Iterator<Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onStorageBecomesWriteable();
        }
    }

    private void notifyUnavailable() {
        Iterator<Listener> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            iterator.next().onStorageBecomesUnavailable();
        }
    }

    /**
     * Kept so that stopWatchingExternalStorage can unregister the same receiver.
     */
    BroadcastReceiver mExternalStorageReceiver;

    /**
     * Sets up a broadcast receiver and observes SD card mount/unmount
     * operations
     */
    public void startWatchingExternalStorage(Application application) {
        mExternalStorageReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                updateExternalStorageState();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_REMOVED);
        // The media broadcasts carry a file-scheme data URI; without this scheme the filter would
        // match none of them.
        filter.addDataScheme("file");
        application.registerReceiver(mExternalStorageReceiver, filter);

        // The state is read once here because no broadcast arrives for storage that was already
        // mounted.
        this.updateExternalStorageState();
    }

    /**
     * Stops observing SD card mount/unmount operations.
     */
    public void stopWatchingExternalStorage(Application application) {
        // Only valid after startWatchingExternalStorage on the same application, since it
        // unregisters the receiver stored by that call.
        application.unregisterReceiver(mExternalStorageReceiver);
    }

}
