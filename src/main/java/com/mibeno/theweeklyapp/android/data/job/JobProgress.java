/*
 * Immutable event record of one of three kinds: an error with its exception, a change of a model
 * object, or download progress as a count out of a total. Each factory sets only the fields of its
 * own kind. The other fields stay null or 0, so readers must check getType first.
 */
package com.mibeno.theweeklyapp.android.data.job;

import com.mibeno.theweeklyapp.android.model.ModelObject;

class JobProgress {
	public static final int ERROR = 0, CHANGE = 1, PROGRESS = 2;

	private int type;
	private Exception exception;
	private ModelObject targetObject;
	private long progress, total;

	private JobProgress(int type) {
		this.type = type;
	}

	private JobProgress(int type, long p, long t) {
		this(type);
		progress = p;
		total = t;
	}

	private JobProgress(int type, Exception e) {
		this(type);
		exception = e;
	}

	private JobProgress(int type, ModelObject t) {
		this(type);
		targetObject = t;
	}

	public static JobProgress createProgress(long p, long t) {
		return new JobProgress(PROGRESS, p, t);
	}

	public static JobProgress createError(Exception e) {
		return new JobProgress(ERROR, e);
	}

	public static JobProgress createChange(ModelObject target) {
		return new JobProgress(CHANGE, target);
	}

	public int getType() {
		return type;
	}

	public long getProgress() {
		return progress;
	}

	public long getTotal() {
		return total;
	}

	public Exception getException() {
		return exception;
	}

	public ModelObject getTargetObject() {
		return targetObject;
	}
}
