/*
 * Gives core code one place to run long work behind a wait message; the platform subclass
 * registers itself when constructed, and getInstance is null before that.
 */
package org.geometerplus.zlibrary.core.task;

/**
 * Runs a long task while the platform shows a message; the platform's subclass is the one
 * instance.
 */
public abstract class TaskRunner {
	private static TaskRunner instance;

	public static TaskRunner getInstance() {
		return instance;
	}

	protected TaskRunner() {
		instance = this;
	}

	/** Runs the task; the message shown is the resource "dialog/waitMessage/<action>". */
	public abstract void runWithMessage(String action, Runnable runnable);
}
