/*
 * Template for background jobs. run calls executeJob, routes a failure to handleException, then
 * calls exactly one of jobCancelled or jobCompleted and stores the result for getResult.
 * Subclasses override executeJob and, if needed, the hooks. The scheduling rule must be set before
 * a runner wraps the job.
 */
package io.toro.coder.job;

import java.util.function.Consumer;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCoderJob<T> implements CoderJob<T> {
	private static final Logger logger = LoggerFactory.getLogger(AbstractCoderJob.class);

	/**
	 * Set by run, from executeJob or from handleException after a failure. It stays unset if the
	 * job is cancelled before executeJob returns.
	 */
	protected T jobResult;

	private ISchedulingRule schedulingRule;

	/**
	 * Adapts a plain action into a job whose result is always null.
	 */
	public static AbstractCoderJob<Void> createSimpleJob(Consumer<IProgressMonitor> job) {
		return new AbstractCoderJob<Void>() {
			@Override
			public Void executeJob(IProgressMonitor monitor) {
				job.accept(monitor);
				return null;
			}
		};
	}

	public abstract T executeJob(IProgressMonitor monitor) throws Exception;

	// A cancelled job skips handleException and jobCompleted: only jobCancelled runs.
	@Override
	public IStatus run(IProgressMonitor monitor) {
		try {
			jobResult = executeJob(monitor);
		} catch (Throwable e) {
			// An exception thrown while the monitor is cancelled is dropped without logging.
			if (!monitor.isCanceled()) {
				jobResult = handleException(monitor, e);
			}
		}
		// Cancellation is checked after executeJob, so a job that finishes while cancellation is
		// requested still ends as cancelled.
		if (monitor.isCanceled()) {
			jobCancelled(monitor);
			return Status.CANCEL_STATUS;
		}
		jobCompleted(monitor, jobResult);
		// A failure that handleException absorbed also ends here with OK, and jobCompleted
		// receives the handler's result, null by default.
		return Status.OK_STATUS;
	}

	/**
	 * Logs the failure. Its null return becomes the job result.
	 */
	public T handleException(IProgressMonitor monitor, Throwable jobException) {
		logger.error("Job failed", jobException);
		return null;
	}

	public void jobCompleted(IProgressMonitor monitor, T jobResult) {
	}

	public void jobCancelled(IProgressMonitor monitor) {
	}

	@Override
	public T getResult() {
		return jobResult;
	}

	@Override
	public ISchedulingRule getSchedulingRule() {
		return schedulingRule;
	}

	/**
	 * CoderJobRunner.createJob reads the rule once, so a rule set after the Eclipse job is created
	 * has no effect.
	 */
	public void setSchedulingRule(ISchedulingRule schedulingRule) {
		this.schedulingRule = schedulingRule;
	}
}
