// Stand-in for the IDE's workbench UI, a host program that is not rebuilt (see README).
package org.eclipse.swt.widgets;

public class Shell {
}
