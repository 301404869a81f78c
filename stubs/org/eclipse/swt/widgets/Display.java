// Stand-in for the IDE's workbench UI, a host program that is not rebuilt (see README).
package org.eclipse.swt.widgets;

public class Display {
  /** With no windows open there is no active shell. */
  public Shell getActiveShell() {
    // Always null; SWT returns the active shell if there is one.
    return null;
  }
}
