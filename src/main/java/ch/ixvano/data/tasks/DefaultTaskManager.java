/*
 * Keeps every task handed to it in a list until cancelTasks interrupts those not yet cancelled and
 * empties the list, so the manager can be reused.
 */
package ch.ixvano.data.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DefaultTaskManager implements TaskManager {
	List<AsyncTask<?, ?, ?>> tasks = new ArrayList<AsyncTask<?, ?, ?>>();

	@Override
	public void manageTask(AsyncTask<?, ?, ?> task) {
		tasks.add(task);
	}

	@Override
	public void cancelTasks() {
		for (AsyncTask<?, ?, ?> task : tasks) {
			if (task != null && !task.isCancelled()) {
				task.cancel(true);
			}
		}
		tasks.clear();
	}

}
