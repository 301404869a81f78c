/*
 * Schedules coder jobs that the user sees, can optionally observe their state changes through a
 * listener, and can block until the job ends.
 */
package io.toro.coder.job.ui;

import io.toro.coder.job.CoderJob;
import io.toro.coder.job.CoderJobRunner;

import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs coder jobs as Eclipse user jobs, which the IDE shows with their progress.
 */
public class CoderUIJobRunner {
	private static final CoderUIJobRunner INSTANCE = new CoderUIJobRunner();

	public static CoderUIJobRunner getInstance() {
		return INSTANCE;
	}

	/**
	 * With sync true, returns only once the job has finished, so that its result is set.
	 */
	public void runUIJob(String name, IJobChangeListener listener, CoderJob<?> job, boolean sync) {
		Job eclipseJob = CoderJobRunner.createJob(name, job);
		eclipseJob.setUser(true);
		// The listener is added before scheduling, so it sees every state change of this run.
		if (listener != null) {
			eclipseJob.addJobChangeListener(listener);
		}
		eclipseJob.schedule();
		if (sync) {
			try {
				// If the wait is interrupted, the method returns before the job ends, and the
				// job's result may not yet be set.
				eclipseJob.join();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that join cleared, so callers can still see the
				// interruption.
				Thread.currentThread().interrupt();
			}
		}
	}
}
