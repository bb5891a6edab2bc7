package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/** Makes items: the flowing words and smileys of a chat message, and the choices (a text each) of the smiley and phrase menus. */
public final class ItemFactory {

	/** The smiley codes, in the order of their drawn faces. */
	private static final String[] SMILEYS = { ":)", ":(", ";)", ":D", ":P", ":O" };

	private static final Image[] faces = new Image[SMILEYS.length];

	/** The text of a choice. */
	public String text;

	public ItemFactory(String text) {
		this.text = text;
	}

	/**
	 * Adds text[start, end) to parts as one InputField per word (a link word underlined) and, when smileys is true, an
	 * ImageItem per smiley code; style and index go to the words, link (a String) is the words' url.
	 */
	public static void appendTextItems(ChatScreen screen, Vector parts, String text, int start, int end, int style, int color,
			int index, Object link, boolean smileys, ChatMessage message) {
		StringBuffer word = new StringBuffer();
		for (int i = start; i <= end; i++) {
			char c = i < end ? text.charAt(i) : ' ';
			int face = smileys ? smileyAt(text, i, end) : -1;
			if (c > ' ' && face < 0) {
				word.append(c);
				continue;
			}
			if (word.length() > 0) {
				String w = word.toString();
				boolean url = w.startsWith("http://") || w.startsWith("https://");
				InputField field = new InputField(screen, w + " ", url ? style | 16 : style, color, index);
				field.url = url ? w : (String) link;
				parts.addElement(field);
				word.setLength(0);
			}
			if (face >= 0) {
				ImageItem item = new ImageItem(screen, face(face));
				item.inline = true;
				item.setFocusable(false);
				parts.addElement(item);
				i += SMILEYS[face].length() - 1;
			}
		}
	}

	private static int smileyAt(String text, int i, int end) {
		for (int k = 0; k < SMILEYS.length; k++) {
			if (i < end && text.startsWith(SMILEYS[k], i) && i + SMILEYS[k].length() <= end) {
				return k;
			}
		}
		return -1;
	}

	/** A drawn face: a yellow disc with eyes and a mouth after the code. */
	private static synchronized Image face(int k) {
		if (faces[k] == null) {
			int s = Math.max(12, Images.fontHeight);
			Image image = Image.createImage(s, s);
			Graphics g = image.getGraphics();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, s, s);
			g.setColor(0xFFCC00);
			g.fillArc(0, 0, s - 1, s - 1, 0, 360);
			g.setColor(0x000000);
			g.fillRect(s / 3 - 1, s / 3, 2, 2);
			if (k == 2) {
				g.drawLine(2 * s / 3 - 1, s / 3 + 1, 2 * s / 3 + 1, s / 3 + 1);
			} else {
				g.fillRect(2 * s / 3 - 1, s / 3, 2, 2);
			}
			if (k == 1) {
				g.drawArc(s / 4, 3 * s / 5, s / 2, s / 3, 0, 180);
			} else if (k == 3) {
				g.fillArc(s / 4, s / 3, s / 2, s / 2, 180, 180);
			} else if (k == 5) {
				g.drawArc(2 * s / 5, s / 2, s / 5, s / 4, 0, 360);
			} else {
				g.drawArc(s / 4, s / 4, s / 2, s / 2, 200, 140);
				if (k == 4) {
					g.setColor(0xDD3333);
					g.fillRect(s / 2, 3 * s / 4 - 1, s / 6 + 1, s / 6 + 1);
				}
			}
			faces[k] = image;
		}
		return faces[k];
	}

	/** The smiley menu; the chosen code goes to the chat (ChatScreen.onResult sends it). */
	public static void showSmileys(ChatScreen screen) {
		choose(SMILEYS, screen);
	}

	/** Shows the texts as a menu and hands the chosen one to source as a Vector of one ItemFactory. */
	public static void choose(String[] texts, final SelectionListener source) {
		Vector commands = new Vector();
		for (int i = 0; i < texts.length; i++) {
			commands.addElement(new ActionCommand(0, texts[i], Command.SCREEN, i + 1, null));
		}
		BaseView.instance.showMenu("", new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				Vector chosen = new Vector();
				chosen.addElement(new ItemFactory(c.getLabel()));
				source.onResult(chosen);
			}
		}, commands, 0);
	}

	/** The editor of a page's input field, added to target: a text entry; kind 4 (flags & 15) a date (DateForm). */
	public static Component create(FormPage page, Vector target, String name, int maxSize, int constraints, int flags,
			int index, String placeholder, String key, boolean multiline, InputField field) {
		int kind = flags & 15;
		final String label = StringUtils.nonNull(field.text);
		StyledTextField editor = kind == 4 ? new StyledTextField(page, label, null, name, 10, TextField.ANY, false, index) {
			public void activate() {
				final StyledTextField self = this;
				new DateForm(label, DateField.DATE).show(parseDate(text), new DateCallback() {
					public void onDateSelected(long time) {
						self.setText(formatDate(time));
					}
				});
			}
		} : new StyledTextField(page, label, null, name, maxSize, constraints >= 0 ? constraints : kind == 1 ? TextField.PASSWORD
				: kind == 2 ? TextField.NUMERIC : kind == 3 ? TextField.PHONENUMBER : TextField.ANY, multiline, index);
		editor.text = field.value;
		editor.key = key;
		editor.path = field.path;
		if ((flags & 0x10) != 0) {
			editor.setStyle("required");
		}
		if (!StringUtils.isEmpty(placeholder)) {
			editor.setStyle("textOnEmpty", placeholder);
		}
		target.addElement(editor);
		return editor;
	}

	/** "YYYY-MM-DD" of a time. */
	private static String formatDate(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		int m = c.get(Calendar.MONTH) + 1;
		int d = c.get(Calendar.DAY_OF_MONTH);
		return c.get(Calendar.YEAR) + (m < 10 ? "-0" : "-") + m + (d < 10 ? "-0" : "-") + d;
	}

	/** The time of a "YYYY-MM-DD" date; 0 (today in DateForm) when it is not one. */
	private static long parseDate(String text) {
		if (text == null || text.length() != 10) {
			return 0;
		}
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, StringUtils.toInt(text.substring(0, 4), 10, 2000));
		c.set(Calendar.MONTH, StringUtils.toInt(text.substring(5, 7), 10, 1) - 1);
		c.set(Calendar.DAY_OF_MONTH, StringUtils.toInt(text.substring(8), 10, 1));
		return c.getTime().getTime();
	}
}
