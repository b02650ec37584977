/*
 * Application base class that starts Crashlytics unless a subclass turns it off. In debug builds
 * it also shows a long toast and a status-bar notification naming the package, the version name
 * and the version code. Both messages come from the same static helpers. The notification builder
 * is public and static, so other code can reuse its icon, title and text.
 */
package ch.ixvano.tools;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

public class GBMApplication extends Application {

    @Override
    public void onCreate() {
        // Any exception while starting crash reporting is printed and then dropped, so the rest of
        // onCreate still runs.
        try {
            if (crashlyticsIsEnabled()) {
                Crashlytics.start(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        if (Tools.isDebugBuild(getApplicationContext())) {
            showDebugToast();
            showDebugStatusBarNotification();
        }
        
        // The superclass onCreate runs only after crash reporting and the debug messages.
        super.onCreate();
    }

    /**
     * Override if Crashlytics should not be active
     */
    protected boolean crashlyticsIsEnabled() {
        return true;
    }

    private void showDebugStatusBarNotification() {
        NotificationCompat.Builder mBuilder = createDefaultDebugNotificationBuilder(this);
        // This Intent names no component or action and only gives the notification a content
        // intent.
        Intent resultIntent = new Intent();

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        // Adds intent to the top of the stack
        stackBuilder.addNextIntent(resultIntent);

        // Get Pending intent from the stack above
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // Builds the notification and issues it.
        int mId = 0;
        // Because the id is fixed at 0, a later call replaces this notification instead of adding
        // a second one.
        mNotificationManager.notify(mId, mBuilder.build());
    }

    /**
     * Used by the debug notification above, and open to any caller that needs the same debug
     * notification content.
     */
    public static NotificationCompat.Builder createDefaultDebugNotificationBuilder(Context context) {
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getDebugTitle(context))
                        .setContentText(getDebugMessage(context));
        return mBuilder;
    }

    private void showDebugToast() {
        String text = getDebugMessage(this);
        
        // The toast uses the application context because it is shown from onCreate, before any
        // activity exists.
        Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();
    }

    private static String getDebugTitle(Context context) {
        // For example, an app named Foo gets the title "Foo - DEBUG".
        return Tools.getAppName(context) + " - " + "DEBUG";
    }

    private static String getDebugMessage(Context context) {
        // Gives three lines: the package name, then the version name and version code, then
        // DEBUG-BUILD, for example a.b, 1.2 / 5, DEBUG-BUILD.
        return context.getPackageName() + "\n" + Tools.getAppVersion(context) + " / " +
                Tools.getAppVersionCode(context) + "\n" + "DEBUG-BUILD";
    }
}
