// Stand-in for the IDE's workbench UI, a host program that is not rebuilt (see README).
package org.eclipse.jface.dialogs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;

import org.eclipse.swt.widgets.Shell;

public class MessageDialog {
  /** Prints the question and reads one line from System.in: "y" or "yes" confirms. */
  public static boolean openConfirm(Shell parent, String title, String message) {
    // Ignores parent; JFace instead opens a modal OK/Cancel dialog over it.
    System.out.println(title + ": " + message + " [y/N]");
    try {
      String answer = new BufferedReader(new InputStreamReader(System.in)).readLine();
      return answer != null && (answer.trim().equalsIgnoreCase("y") || answer.trim().equalsIgnoreCase("yes"));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
