package unnamed;

import Main.MORANGE;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

/**
 * Runs a page script (the page's DataItem): blocks "on N" of one-line statements; run() runs the
 * block params.index with the results in params (friend pickers, pending events, questions hand them in); links
 * "script:N" run block N of the page on show.
 */
public final class ScriptRunner implements Runnable, UrlHandler {

	/** The block to run and its inputs. */
	public static final class Frame {
		public int index;
		public Object[] values;
		public String[] texts;
		public int[] ints;
	}

	public final Frame params = new Frame();
	private final FormPage page;
	private final Vector lines = new Vector();

	public ScriptRunner(FormPage page, InputStream in) throws IOException {
		this.page = page;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		for (int c; (c = in.read()) >= 0;) {
			b.write(c);
		}
		String[] all = StringUtils.split(StringUtils.decode(b.toByteArray()), "\n");
		for (int i = 0; i < all.length; i++) {
			if (StringUtils.trim(all[i]).length() > 0) {
				lines.addElement(StringUtils.trim(all[i]));
			}
		}
		reset();
		Screen.registerUrlHandler("script", this);
	}

	/** Block 0 next, no inputs. */
	public synchronized void reset() {
		params.index = 0;
		params.values = new Object[1];
		params.texts = new String[3];
		params.ints = new int[1];
	}

	/** "script:N": runs block N of the script of the page on show. */
	public boolean handleUrl(String url) {
		BaseView view = BaseView.instance.current;
		final ScriptRunner runner = view instanceof Screen ? ((Screen) view).scriptRunner : null;
		if (runner == null) {
			return false;
		}
		runner.reset();
		runner.params.index = StringUtils.toInt(url.substring(url.indexOf(':') + 1), 10, 0);
		new Thread(runner).start();
		return true;
	}

	public synchronized void run() {
		boolean skip = false;
		for (int i = lines.indexOf("on " + params.index) + 1; i > 0 && i < lines.size(); i++) {
			String line = (String) lines.elementAt(i);
			if (StringUtils.startsWith(line, "on ")) {
				break;
			}
			if (skip) {
				skip = false;
				continue;
			}
			try {
				skip = !exec(line);
			} catch (Exception e) {
				MORANGE.log("SR.R: " + line + " " + e);
			}
		}
	}

	/** Runs a statement; false only for an "if" whose value is empty or 0. */
	private boolean exec(String line) {
		int sp = line.indexOf(' ');
		String op = sp < 0 ? line : line.substring(0, sp);
		String arg = sp < 0 ? "" : expand(line.substring(sp + 1));
		String[] w = {"", "", ""};
		for (int i = 0, start = 0; i < 3; i++) {
			int end = i == 2 ? -1 : arg.indexOf(' ', start);
			w[i] = end < 0 ? arg.substring(Math.min(start, arg.length())) : arg.substring(start, end);
			start = end < 0 ? arg.length() : end + 1;
		}
		int n = StringUtils.toInt(w[1], 10, 0);
		boolean multi = "1".equals(w[0]);
		if ("if".equals(op)) {
			return arg.length() > 0 && !"0".equals(arg);
		} else if ("pick".equals(op)) {
			FriendsManager.getInstance().showFriendSelector(multi, StringUtils.toInt(w[2], 10, 0), new JsonNode(), this, n, false);
		} else if ("pickfrom".equals(op)) {
			FriendsManager.getInstance().showFriendPicker(page, multi, new JsonNode(w[2]), this, n);
		} else if ("pickout".equals(op)) {
			FriendsManager.getInstance().showFilteredPicker(page, multi, new JsonNode(w[2]), new JsonNode(), this, n);
		} else if ("event".equals(op)) {
			String command = page.resolveUrl(arg.substring(w[0].length()).trim());
			PendingEventStore.getInstance().setListener(this, StringUtils.toInt(w[0], 10, 0));
			PendingEventStore.getInstance().enqueue(command, this, StringUtils.toInt(w[0], 10, 0));
		} else if ("ask".equals(op)) {
			ask(StringUtils.toInt(w[0], 10, 0), arg.substring(w[0].length()).trim());
		} else if ("set".equals(op) || "text".equals(op)) {
			setValue(w[0], arg.substring(w[0].length()).trim(), "text".equals(op));
		} else if ("submit".equals(op)) {
			submit(w[0]);
		} else if ("open".equals(op)) {
			Screen.openUrl(page.resolveUrl(arg));
		} else if ("say".equals(op)) {
			BaseView.instance.showMessage(arg, 0);
		}
		return true;
	}

	/** $t0..$t2, $i0, $v0: the inputs; %t0 ... the same URL-encoded. */
	private String expand(String text) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int kind = i + 2 < text.length() && (c == '$' || c == '%') ? "tiv".indexOf(text.charAt(i + 1)) : -1;
			int slot = kind < 0 ? -1 : text.charAt(i + 2) - '0';
			if (slot >= 0 && slot <= (kind == 0 ? 2 : 0)) {
				Object v = kind == 0 ? params.texts[slot] : kind == 1 ? String.valueOf(params.ints[0]) : params.values[0];
				String t = v == null ? "" : v.toString();
				b.append(c == '%' ? StringUtils.urlEncode(t) : t);
				i += 2;
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** The value of a field (set) or the shown text of an item (text), by name or key. */
	private void setValue(String key, String value, boolean shown) {
		Component c = page.findComponent(key);
		if (c instanceof StyledTextField) {
			((StyledTextField) c).setText(value);
		} else if (c instanceof InputField && !shown) {
			((InputField) c).value = value;
		} else if (c instanceof InputField) {
			((InputField) c).text = value;
			c.label = value;
		} else if (c instanceof LinkItem) {
			((LinkItem) c).text = value;
		}
		page.relayout();
	}

	/** Submits the page through its submit item with that name or action (the first one for ""). */
	private void submit(String key) {
		synchronized (page.items) {
			for (int i = 0; i < page.items.size(); i++) {
				Object c = page.items.elementAt(i);
				if (c instanceof LinkItem && ((LinkItem) c).isValid() && (key.length() == 0 || key.equals(((LinkItem) c).name)
						|| key.equals(((LinkItem) c).getKey()))) {
					page.followItem((LinkItem) c);
					return;
				}
			}
		}
	}

	/** A Yes/No question; the answer (1/0) goes to block n as $i0. */
	private void ask(int n, String text) {
		final ResultCallback callback = new ResultSender(this, n);
		final Vector answers = new Vector();
		answers.addElement(new ActionCommand(Localizer.translate("Yes"), Command.OK, 1));
		answers.addElement(new ActionCommand(Localizer.translate("No"), Command.CANCEL, 2));
		BaseView.instance.showMenu(text, new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				callback.onResult(c == answers.firstElement() ? 1 : 0, page);
			}
		}, answers, 0);
	}
}
