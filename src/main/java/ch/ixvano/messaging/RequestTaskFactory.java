/*
 * Supplies the messaging code with a request factory bound to a context, adding nothing beyond the
 * default factory, and each getWithContext call returns a new instance.
 */
package ch.ixvano.messaging;

import android.content.Context;

import ch.ixvano.data.RequestFactory;
import ch.ixvano.data.tasks.DefaultRequestTaskFactory;

public class RequestTaskFactory extends DefaultRequestTaskFactory {

    public static RequestFactory getWithContext(Context context) {
        return new RequestTaskFactory(context);
    }

    protected RequestTaskFactory(Context context) {
        super(context);
    }

}
