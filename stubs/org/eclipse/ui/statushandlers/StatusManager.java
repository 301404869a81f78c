// Stand-in for the IDE's workbench UI, a host program that is not rebuilt (see README).
package org.eclipse.ui.statushandlers;

import org.eclipse.core.runtime.IStatus;

public class StatusManager {
  /** Shows the status in a modal dialog. */
  public static final int BLOCK = 0x04;

  private static final StatusManager MANAGER = new StatusManager();

  public static StatusManager getManager() {
    return MANAGER;
  }

  /** Prints the status and its children to System.err. */
  public void handle(IStatus status, int style) {
    // Ignores style, so BLOCK shows no dialog here, as it would in Eclipse.
    System.err.println(status.getMessage());
    for (IStatus child : status.getChildren()) {
      System.err.println("  " + child.getMessage());
    }
  }
}
