/*
 * Covers two helpers. Debouncer should fire once per key, with that key's last value, after its
 * interval. GBMApplication, started as a debuggable build, should show a toast and post one
 * notification carrying the same text.
 */
package ch.ixvano.tools;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ToolsLibraryTest {

    @Test
    public void debouncerCallsOncePerKeyAfterTheIntervalWithTheLastValue() throws Exception {
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        Debouncer<String, Integer> debouncer = new Debouncer<String, Integer>(new Debouncer.Callback<String, Integer>() {
            @Override
            public void call(String key, Integer value) {
                calls.add(key + "=" + value);
            }
        }, 2000);
        debouncer.call("page", 1);
        debouncer.call("zoom", 5);
        debouncer.call("page", 2);
        debouncer.call("page", 3);
        // All four calls fall within the interval and nothing fires synchronously; page is now
        // pending with value 3 and zoom with 5.
        assertTrue(calls.isEmpty());
        long end = System.currentTimeMillis() + 30000;
        // Waits until both keys have fired, then sleeps a little longer than the interval so that
        // any extra call would show up in the list.
        while (calls.size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(2100);
        debouncer.terminate();
        // Sorting removes any dependence on which key's timer fires first.
        Collections.sort(calls);
        assertEquals(Arrays.asList("page=3", "zoom=5"), calls);
    }

    @Test
    @Config(application = GBMApplication.class)
    public void debugBuildShowsTheDebugToastAndNotification() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric has already run onCreate without this flag; calling onCreate again after
        // setting it sends the app down its debug path.
        app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        app.onCreate();

        String message = "com.mibeno.theweeklyapp.android\n1.0 / 1\nDEBUG-BUILD";
        assertEquals(message, ShadowToast.getTextOfLatestToast());
        List<Notification> notifications = shadowOf((NotificationManager) app
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        assertEquals("The Weekly - DEBUG", shadowOf(notifications.get(0)).getContentTitle());
        assertEquals(message, shadowOf(notifications.get(0)).getContentText());
    }
}
