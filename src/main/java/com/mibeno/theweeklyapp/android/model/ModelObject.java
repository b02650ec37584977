package com.mibeno.theweeklyapp.android.model;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Base of the observable model objects. Listeners are held weakly and are not saved with the object.
 */
public abstract class ModelObject {

	public interface ChangeListener {
		void onModelChange(ModelObject object);
	}

	// created lazily: Gson may build an object without running the field initializers
	private transient List<WeakReference<ChangeListener>> listeners;

	private List<WeakReference<ChangeListener>> getListeners() {
		if (listeners == null) {
			listeners = new ArrayList<WeakReference<ChangeListener>>();
		}
		return listeners;
	}

	public void addChangeListener(ChangeListener listener) {
		for (WeakReference<ChangeListener> w : getListeners()) {
			if (w.get() == listener) {
				return;
			}
		}
		listeners.add(new WeakReference<ChangeListener>(listener));
	}

	public void removeChangeListener(ChangeListener listener) {
		Iterator<WeakReference<ChangeListener>> iterator = getListeners().iterator();
		while (iterator.hasNext()) {
			ChangeListener l = iterator.next().get();
			if (l == null || l == listener) {
				iterator.remove();
			}
		}
	}

	/**
	 * Tells every listener about a change. Iterates over a copy, as listeners add and remove themselves during the call.
	 */
	public void notifyChange() {
		for (WeakReference<ChangeListener> w : new ArrayList<WeakReference<ChangeListener>>(getListeners())) {
			ChangeListener l = w.get();
			if (l != null) {
				l.onModelChange(this);
			}
		}
	}
}
