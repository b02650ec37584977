package ch.ixvano.data.tasks;

import android.os.AsyncTask;

public interface TaskManager {

	/**
	 * Adds the given task to the manager's list of tasks
	 * 
	 * @param task
	 */
	public abstract void manageTask(AsyncTask<?, ?, ?> task);

	/**
	 * Cancels all managed tasks which are not cancelled yet.
	 */
	public abstract void cancelTasks();

}
