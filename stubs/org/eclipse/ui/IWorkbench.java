// Stand-in for the IDE's workbench UI, a host program that is not rebuilt (see README).
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

public interface IWorkbench {
  Display getDisplay();
}
