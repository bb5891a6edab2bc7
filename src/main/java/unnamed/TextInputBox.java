package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

/** The phone's own text editor for a chat message or a feed answer; OK hands the text to the screen that opened it. */
public final class TextInputBox extends TextBox implements CommandListener {

	/** The text copied from a chat message. */
	public static String clipboard;

	private static final Command sendCommand = new Command(Localizer.translate("Send"), Command.OK, 1);
	private static final Command pasteCommand = new Command(Localizer.translate("Paste"), Command.SCREEN, 2);
	private static final Command cancelCommand = new Command(Localizer.translate("Cancel"), Command.CANCEL, 3);

	private Screen listener;
	private final Object param;

	public TextInputBox(String title, String text, int maxSize) {
		this(title, text, maxSize, TextField.ANY, null);
	}

	public TextInputBox(String title, String text, int maxSize, int constraints, Object param) {
		super(title, null, maxSize > 0 ? maxSize : 500, TextField.ANY);
		this.param = param;
		if (!StringUtils.isEmpty(text) && text.length() <= getMaxSize()) {
			setString(text);
		}
		addCommand(sendCommand);
		if (!StringUtils.isEmpty(clipboard)) {
			addCommand(pasteCommand);
		}
		addCommand(cancelCommand);
		setCommandListener(this);
	}

	public TextInputBox setMultiline(boolean multiline) {
		return this;
	}

	public void setListener(ChatScreen screen) {
		show(screen);
	}

	public void show(Screen screen) {
		listener = screen;
		Main.MORANGE.instance.display.setCurrent(this);
	}

	/** Shows a line that arrived while the text is written. */
	public void appendLine(String line) {
		setTicker(new Ticker(line));
	}

	public void commandAction(Command c, Displayable d) {
		if (c == pasteCommand) {
			insert(clipboard.substring(0, Math.min(clipboard.length(), getMaxSize() - size())), getCaretPosition());
			return;
		}
		BaseView.instance.show(BaseView.instance.current, 1);
		if (c == sendCommand) {
			if (listener instanceof ChatScreen) {
				((ChatScreen) listener).sendText(getString(), param);
			} else if (listener instanceof EventFeedScreen) {
				((EventFeedScreen) listener).onLinkClicked(getString(), param);
			}
		}
	}
}
