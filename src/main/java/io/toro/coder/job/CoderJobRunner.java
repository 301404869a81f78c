/*
 * Creates Eclipse jobs from coder jobs and schedules them without user visibility. createJob is
 * also the factory used by the UI runner.
 */
package io.toro.coder.job;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.jobs.Job;

/**
 * Runs coder jobs in the background as Eclipse system jobs.
 */
public class CoderJobRunner {
	private static final CoderJobRunner INSTANCE = new CoderJobRunner();

	public static CoderJobRunner getInstance() {
		return INSTANCE;
	}

	public void runJob(String name, CoderJob<?> job) {
		Job eclipseJob = createJob(name, job);
		// System jobs do not appear in the progress views.
		eclipseJob.setSystem(true);
		eclipseJob.schedule();
	}

	/**
	 * Forwards run and canceling to the coder job, so cancelling the Eclipse job reaches overrides
	 * such as FutureCoderJob.canceling.
	 */
	public static Job createJob(String name, CoderJob<?> job) {
		Job eclipseJob = new Job(name) {
			@Override
			protected IStatus run(IProgressMonitor monitor) {
				return job.run(monitor);
			}

			@Override
			protected void canceling() {
				job.canceling();
			}
		};
		eclipseJob.setRule(job.getSchedulingRule());
		return eclipseJob;
	}
}
