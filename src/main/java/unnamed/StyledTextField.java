package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/** A text entry field; selecting it opens the phone's own text editor, and OK hands the text to its screen. */
public class StyledTextField extends Component implements CommandListener {

	private static final Command okCommand = new Command("OK", Command.OK, 1);
	private static final Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);

	public String text;
	public String title;
	public String name;
	public int maxSize;
	public int constraints;
	public boolean multiline;
	public int index;
	private TextBox editor;

	public StyledTextField(Screen screen, String label, String title, String name, int maxSize, int constraints, boolean multiline, int index) {
		this(screen, label, title, name, -1, maxSize, constraints, multiline, index);
	}

	/** A field with its label, the title of its editor, its form name, size, TextField constraints and form index. */
	public StyledTextField(Screen screen, String label, String title, String name, int x, int maxSize, int constraints, boolean multiline, int index) {
		super(screen, 4);
		this.label = label;
		this.title = title;
		this.name = name;
		this.key = name;
		this.maxSize = maxSize > 0 ? maxSize : 200;
		this.constraints = constraints;
		this.multiline = multiline;
		this.index = index;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
		invalidate();
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setEditorType(int type) {
		constraints = type;
	}

	public int getItemHeight() {
		return (StringUtils.isEmpty(label) ? 0 : Images.fontHeight + 2) + Images.fontHeight + 8;
	}

	/** Opens the editor. */
	public void open() {
		setVisible(true);
		String t = StringUtils.nonNull(text);
		editor = new TextBox(StringUtils.orDefault(title, StringUtils.orDefault(label, StringUtils.nonNull(getStyle("textOnEmpty")))), t.length() > maxSize ? t.substring(0, maxSize) : t, maxSize, constraints);
		editor.addCommand(okCommand);
		editor.addCommand(cancelCommand);
		editor.setCommandListener(this);
		Main.MORANGE.instance.display.setCurrent(editor);
	}

	public void activate() {
		open();
	}

	public void commandAction(Command c, Displayable d) {
		Main.MORANGE.instance.display.setCurrent(BaseView.instance.canvas);
		if (c == okCommand) {
			setText(editor.getString());
			if (screen != null) {
				screen.onSubmit(this);
			}
		}
		editor = null;
	}

	public void paint(Graphics g, int x, int y, int h, int pad, boolean focused) {
		int top = y + 1;
		g.setFont(Images.font);
		if (!StringUtils.isEmpty(label)) {
			g.setColor(0x000000);
			g.drawString(label, x + 2, top, Graphics.TOP | Graphics.LEFT);
			top += Images.fontHeight + 2;
		}
		int bh = Images.fontHeight + 6;
		DrawUtils.fillBar(g, x + 2, top, width - 4, bh, 0xFFFFFF, focused ? 0xDDEEFF : 0xEEEEEE, true);
		g.setColor(focused ? 0x2266AA : 0x999999);
		g.drawRect(x + 2, top, width - 5, bh - 1);
		boolean empty = StringUtils.isEmpty(text);
		String shown = empty ? StringUtils.nonNull(getStyle("textOnEmpty")) : text;
		if (!empty && constraints == TextField.PASSWORD) {
			shown = "****";
		}
		g.setColor(empty ? 0x999999 : 0x000000);
		g.drawString(shown, x + 5, top + 3, Graphics.TOP | Graphics.LEFT);
	}

	public void write(OutputStream out) throws IOException {
		if (!StringUtils.isEmpty(name)) {
			FileNames.writeBytes(out, StringUtils.encode(name));
			FileNames.writeBytes(out, StringUtils.encode(StringUtils.nonNull(text)));
		}
	}
}
