package unnamed;

import java.util.Vector;

/** The log: keeps the last lines in memory and prints each to System.out; show() also puts a text on the current view. */
public final class Logger {

	private static final int MAX_LINES = 100;

	private final Vector lines = new Vector();

	public synchronized void log(String text) {
		if (lines.size() >= MAX_LINES) {
			lines.removeElementAt(0);
		}
		lines.addElement(text);
		System.out.println("MORANGE: " + text);
	}

	public void show(String text) {
		log(text);
		Layout2 view = Layout2.instance.current;
		(view == null ? Layout2.instance : view).showMessage(text, 1);
	}
}
