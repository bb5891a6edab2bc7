package unnamed;

/** The log: each line goes to the console; show() also puts a text on the current view. */
public final class Logger {

	public void log(String text) {
		System.out.println("MORANGE: " + text);
	}

	public void show(String text) {
		log(text);
		BaseView view = BaseView.instance.current;
		(view == null ? BaseView.instance : view).showMessage(text, 1);
	}
}
