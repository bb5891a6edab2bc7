package unnamed;

/** The log: each line goes to the console; show() also puts a text on the current view. */
public final class Logger {

	public void log(String text) {
		System.out.println("MORANGE: " + text);
	}

	public void show(String text) {
		log(text);
		Layout2 view = Layout2.instance.current;
		(view == null ? Layout2.instance : view).showMessage(text, 1);
	}
}
