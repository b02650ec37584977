/*
 * Registers the device for Google Cloud Messaging after checking device support and the manifest,
 * and unregisters it again.
 */
package ch.ixvano.messaging;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

public class GCMInitializer {
    public static void register(Context context) {
        GCMRegistrar.checkDevice(context);
        GCMRegistrar.checkManifest(context);
        // The sender id string resource is what gets passed to register.
        final String regId = context.getString(R.string.gcm_sender_id);
        GCMRegistrar.register(context, regId);
    }

    public static void unregister(Context context) {
        GCMRegistrar.unregister(context);
    }

}
