package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/** A choice list with a tag; the choice goes to its listener, then the display returns to the host. */
public final class Selector extends List implements CommandListener {

	private static final Command backCommand = new Command(Localizer.translate("Back"), Command.BACK, 1);

	private String tag;
	private CommandListener listener;

	public Selector(String title, String[] choices, int selected) {
		super(title, List.IMPLICIT);
		for (int i = 0; i < choices.length; i++) {
			append(choices[i], null);
		}
		if (selected >= 0 && selected < choices.length) {
			setSelectedIndex(selected, true);
		}
		addCommand(backCommand);
		setCommandListener(this);
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	public void setListener(CommandListener listener) {
		this.listener = listener;
	}

	public void show() {
		Main.MORANGE.instance.display.setCurrent(this);
	}

	public void commandAction(Command c, Displayable d) {
		BaseView.instance.show(BaseView.instance.current, 1);
		if (c == SELECT_COMMAND && listener != null) {
			listener.commandAction(c, this);
		}
	}
}
