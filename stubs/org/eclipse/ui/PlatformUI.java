// Stand-in for the IDE's workbench UI, a host program that is not rebuilt (see README).
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

public final class PlatformUI {
  private static final Display DISPLAY = new Display();

  public static IWorkbench getWorkbench() {
    // Never throws, though PlatformUI does when no workbench is running.
    return () -> DISPLAY;
  }
}
