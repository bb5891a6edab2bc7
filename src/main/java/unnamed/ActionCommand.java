package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * A menu command with a kind (0 plain, 2 acting on its target, 4 cancel), an order, a tag (a link or the
 * object it acts on), an icon, and the items of its submenu.
 */
public class ActionCommand extends Command {

	public static final ActionCommand CLOSE = new ActionCommand(4, "Close", Command.CANCEL, 1000, null);

	public int type;
	public int priority;
	public Object tag;
	public Object target;
	public Image image;
	public Vector items = new Vector();
	private String text;

	public ActionCommand(String label, int commandType, int priority) {
		this(0, label, commandType, priority, null);
	}

	public ActionCommand(int type, String label, int commandType, int priority, Object tag) {
		super(label, commandType, priority);
		this.type = type;
		this.priority = priority;
		this.tag = tag;
	}

	public String getLabel() {
		return text != null ? text : super.getLabel();
	}

	public ActionCommand setText(String text) {
		this.text = text;
		return this;
	}

	public void add(Command command) {
		if (!items.contains(command)) {
			items.addElement(command);
		}
	}

	public void clear() {
		items.removeAllElements();
	}

	public void reset() {
		clear();
	}

	public boolean hasItems() {
		return !items.isEmpty();
	}
}
