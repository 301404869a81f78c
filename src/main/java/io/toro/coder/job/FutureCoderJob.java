/*
 * Adds cancellation by future to AbstractCoderJob. executeJob stores the future it waits on, and
 * Eclipse's canceling callback cancels it.
 */
package io.toro.coder.job;

import java.util.concurrent.CompletableFuture;

/**
 * A job that waits on a future: cancelling the job cancels the future, so that a blocked get()
 * returns.
 */
public abstract class FutureCoderJob<T> extends AbstractCoderJob<T> {
	/**
	 * Volatile because canceling is called on a thread other than the one that sets the future.
	 */
	private volatile CompletableFuture<?> future;

	public void setFuture(CompletableFuture<?> future) {
		this.future = future;
	}

	@Override
	public void canceling() {
		// Before a future is set, cancelling does nothing to the future.
		if (future != null) {
			future.cancel(true);
		}
	}
}
