/*
 * The contract that CoderJobRunner wraps in an Eclipse Job, with run, rule and cancellation each
 * forwarded to the matching Job member.
 */
package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.ISchedulingRule;

/**
 * A unit of work that the job runners schedule as an Eclipse job.
 */
public interface CoderJob<T> {
	/**
	 * The wrapping Eclipse job returns this status unchanged.
	 */
	IStatus run(IProgressMonitor monitor);

	/** The job's result once it has finished. */
	T getResult();

	/**
	 * Read once when the Eclipse job is created. Null means the job runs with no rule.
	 */
	ISchedulingRule getSchedulingRule();

	/** Called when the running job is cancelled. */
	default void canceling() {
	}
}
