/*
 * Abstract GCM intent service that reports registration changes to the push server. Registration
 * sends active=1 and unregistration sends active=0. Each request also carries the token, the
 * package name and a debug flag. getRegistrationTask builds the shared request through the
 * overridable factory, and each callback adds only the active flag before starting the task.
 */
package ch.ixvano.messaging;

import android.content.Context;

import ch.ixvano.data.RequestFactory;
import ch.ixvano.data.tasks.JsonRequestTask;
import ch.ixvano.tools.Tools;

import com.google.android.gcm.GCMBaseIntentService;

public abstract class GbmGCMIntentService extends GCMBaseIntentService {

    @Override
    protected String[] getSenderIds(Context context) {
        // Lists one sender id, the same resource GCMInitializer registers with.
        String[] ids = new String[]{context.getString(R.string.gcm_sender_id)};
        return ids;
    }

    /**
     * Subclasses may override this, and the default creates a new factory on every call.
     */
    protected RequestFactory getRequestTaskFactory(Context context) {
        return RequestTaskFactory.getWithContext(context);
    }

    @Override
    protected void onRegistered(Context context, String registrationIDToken) {
        JsonRequestTask task = getRegistrationTask(context, registrationIDToken);
        task.addGetParam("active", 1);
        task.execute();
    }

    @Override
    protected void onUnregistered(Context context, String registrationIDToken) {
        JsonRequestTask task = getRegistrationTask(context, registrationIDToken);
        task.addGetParam("active", 0);
        task.execute();
    }

    private JsonRequestTask getRegistrationTask(Context context, String registrationIDToken) {
        RequestFactory requestTaskFactory = getRequestTaskFactory(context);
        String url = getURL();
        JsonRequestTask task = requestTaskFactory.getJsonRequestTask(url);
        // dev is 1 for debug builds and 0 otherwise.
        task.addGetParam("dev", Tools.isDebugBuild(context) ? 1 : 0);
        task.addGetParam("token", registrationIDToken);
        task.addGetParam("bundle", context.getPackageName());
        return task;
    }

    private String getURL() {
        return Constants.REGISTER_URL;
    }

}
