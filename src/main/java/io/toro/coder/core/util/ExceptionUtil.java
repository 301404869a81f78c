/*
 * Wraps a throwable in an Eclipse error MultiStatus. The parent keeps the throwable, and each
 * printed stack-trace line becomes an ERROR child, so a status dialog can list the whole trace.
 */
package io.toro.coder.core.util;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;

public class ExceptionUtil {
	private static final String PLUGIN_ID = "io.toro.coder.core";

	/**
	 * An error status for the throwable, with a child status for each line of its stack trace. A
	 * null message takes the throwable's own.
	 */
	public static MultiStatus createMultiStatus(String message, Throwable throwable) {
		MultiStatus status = new MultiStatus(PLUGIN_ID, IStatus.ERROR,
				message != null ? message : throwable.getMessage(), throwable);
		StringWriter stackTrace = new StringWriter();
		throwable.printStackTrace(new PrintWriter(stackTrace));
		// The throwable must be non-null. Trim strips the leading tab from each 'at' line, and
		// 'Caused by' lines become children as well.
		stackTrace.toString().lines().forEach(line -> status.add(new Status(IStatus.ERROR, PLUGIN_ID, line.trim())));
		return status;
	}
}
