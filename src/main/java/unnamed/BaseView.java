package unnamed;

import Main.MORANGE;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

/**
 * Base of the full-screen views, and the one display host (BaseView.instance): a canvas that shows the
 * current view, its soft keys, menus, dialogs, messages and the status line.
 */
public class BaseView {

	/** The display host. */
	public static BaseView instance;

	public static int screenWidth;
	public static int screenHeight;
	public static int layoutWidth;
	public static int layoutHeight;

	/** The view shown by the host, the canvas it is drawn on, and the view that the canvas stands for. */
	public BaseView current;
	public Canvas canvas;
	public BaseView mainScreen;
	public boolean pointerSupported;
	public ProgressLabel statusLabel;

	/** The view that was shown before this one. */
	public BaseView previous;
	public int scrollOffset;

	private boolean repaintPending;
	private String progressText;
	/** The message shown over the view, and until when. */
	public String message;
	private long messageUntil;
	private long earlyStop;
	/** The last menu chosen from and the screen it went back to: setCurrent is not done at once, so a menu shown
	 * while that menu is still current (a submenu, an answer from the server) goes back to that screen too. */
	private static Displayable closedMenu, closedBack;

	public static final Command leftSoftCommand = new Command("", Command.SCREEN, 0);

	static {
		instance = new BaseView();
		instance.canvas = new HostCanvas();
		instance.pointerSupported = instance.canvas.hasPointerEvents();
	}

	///**** view behaviour ****///

	public void show() {
		instance.show(this, 0);
	}

	public void close(byte reason) {
		if (instance.current == this) {
			instance.show(previous, 1);
		}
	}

	public void draw(Graphics g) {
	}

	public boolean handleKey(int key) {
		return false;
	}

	public String backLabel() {
		return Localizer.translate("Back");
	}

	public boolean onBack() {
		close((byte) 0);
		return true;
	}

	/** Called by the host after it showed this view. */
	public void onShown() {
	}

	public int getButtonBarHeight() {
		return 0;
	}

	public void invalidate() {
		refresh();
	}

	public void refresh() {
		repaint();
	}

	/** Draws the host again, or when it is hidden, as soon as it shows. */
	public final void repaint() {
		if (instance.canvas.isShown()) {
			instance.canvas.repaint();
		} else {
			instance.repaintPending = true;
		}
	}

	public void pointer(int x, int y, int type) {
	}

	///**** menus, dialogs and messages, shown over the current view ****///

	/** Shows the commands as a choice list, or as a dialog when a text is given; the choice goes to listener. */
	public void showMenu(String text, final CommandListener listener, final Vector commands, int selected) {
		Displayable current = MORANGE.instance.display.getCurrent();
		final Displayable back = current != null && current == closedMenu ? closedBack : current;
		final Displayable menu;
		final Vector shown = new Vector();
		if (StringUtils.isEmpty(text)) {
			List list = new List(MORANGE.instance.getAppProperty("MIDlet-Name"), List.IMPLICIT);
			Command cancel = null;
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				if (c.getCommandType() == Command.CANCEL || (c instanceof ActionCommand && ((ActionCommand) c).type == 4)) {
					cancel = cancel == null ? c : cancel;
				} else if (!"-".equals(c.getLabel())) {
					list.append(Localizer.translate(c.getLabel()), null);
					shown.addElement(c);
				}
			}
			if (cancel != null) {
				list.append(Localizer.translate(cancel.getLabel()), null);
				shown.addElement(cancel);
			}
			if (selected >= 0 && selected < list.size()) {
				list.setSelectedIndex(selected, true);
			}
			menu = list;
		} else {
			Alert alert = new Alert("", text, null, AlertType.CONFIRMATION);
			alert.setTimeout(Alert.FOREVER);
			for (int i = 0; i < commands.size(); i++) {
				Command c = (Command) commands.elementAt(i);
				alert.addCommand(new ActionCommand(Localizer.translate(c.getLabel()), Command.SCREEN, i + 1));
				shown.addElement(c);
			}
			menu = alert;
		}
		menu.setCommandListener(new CommandListener() {
			public void commandAction(Command c, Displayable d) {
				Command chosen = null;
				if (c == List.SELECT_COMMAND) {
					chosen = (Command) shown.elementAt(((List) d).getSelectedIndex());
				} else if (c instanceof ActionCommand) {
					chosen = (Command) shown.elementAt(c.getPriority() - 1);
				}
				closedMenu = d;
				closedBack = back == null ? instance.canvas : back;
				MORANGE.instance.display.setCurrent(closedBack);
				if (chosen != null && listener != null) {
					listener.commandAction(chosen, instance.canvas);
				}
			}
		});
		MORANGE.instance.display.setCurrent(menu);
	}

	/** Shows a message over the view; mode 32 keeps it until stopBusy() or a key, else it goes after a few seconds. */
	public void showMessage(String text, int mode) {
		showMessage(text, mode, null, null);
	}

	public void showMessage(String text, int mode, Object icon, Object listener) {
		if (mode == 32 && System.currentTimeMillis() - instance.earlyStop < 3000) {
			return; // the answer that ends this wait came first
		}
		MORANGE.log("L2.SM: " + text);
		instance.message = text;
		instance.messageUntil = mode == 32 ? Long.MAX_VALUE : System.currentTimeMillis() + 2500;
		if (mode != 32) {
			MORANGE.instance.timer.schedule(new java.util.TimerTask() {
				public void run() {
					instance.repaint();
				}
			}, 2600);
		}
		repaint();
	}

	public void showProgress(String text) {
		instance.progressText = text;
		repaint();
	}

	public void hideProgress() {
		instance.progressText = null;
		repaint();
	}

	public boolean isIdle() {
		return instance.progressText == null;
	}

	/** Ends a busy message and the status line. */
	public void stopBusy() {
		boolean busy = instance.messageUntil == Long.MAX_VALUE;
		if (busy) {
			instance.message = null;
			instance.messageUntil = 0;
		}
		instance.earlyStop = busy ? 0 : System.currentTimeMillis();
		instance.progressText = null;
		StatusBar.clearStatusText();
		repaint();
	}

	///**** host ****///

	/** Shows a view: mode 0 opens it on top of the current one, other modes replace or return. */
	public void show(BaseView view, int mode) {
		if (view == null) {
			return;
		}
		BaseView old = current;
		if (old != view) {
			if (mode == 0 && old != null && view.previous != old && old.previous != view) {
				view.previous = old;
			}
			BrowserController.previous = old;
			if (view instanceof Screen) {
				((Screen) view).onRestore();
			}
			current = view;
			mainScreen = view;
			if (view instanceof Screen) {
				BrowserController.currentScreen = (Screen) view;
			}
		}
		Displayable d = MORANGE.instance.display.getCurrent();
		if (d != canvas && !(d instanceof Alert)) {
			MORANGE.instance.display.setCurrent(canvas);
		}
		view.onShown();
		view.refresh();
	}

	public boolean isOnline() {
		return !MORANGE.instance.suspended && canvas.isShown();
	}

	public boolean isPending() {
		return repaintPending;
	}

	public void resume() {
		repaintPending = false;
		canvas.repaint();
	}

	public boolean isReady() {
		return screenHeight > 0 && current != null;
	}

	private void paintHost(Graphics g) {
		BaseView view = current;
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (view != null) {
			view.draw(g);
		}
		if (progressText != null) {
			g.setFont(Images.font);
			int h = Images.fontHeight + 6;
			int y = screenHeight - Softkeys.getHeight() - h;
			g.setColor(Theme.progressColor);
			g.fillRect(0, y, screenWidth, h);
			g.setColor(Theme.progressTextColor);
			g.drawString(progressText + "...", screenWidth / 2, y + 3, Graphics.TOP | Graphics.HCENTER);
		}
		StatusBar.paintStatusBar(g);
		if (message != null && System.currentTimeMillis() < messageUntil) {
			paintMessage(g, message);
		}
		if (view != null) {
			Softkeys.paint(g, view);
		}
	}

	/** The lines of text, its words wrapped to width w. */
	static Vector wrap(String text, javax.microedition.lcdui.Font f, int w) {
		Vector lines = new Vector();
		String line = "";
		String rest = text + " ";
		for (int i = rest.indexOf(' '); i >= 0; i = rest.indexOf(' ')) {
			String word = rest.substring(0, i);
			rest = rest.substring(i + 1);
			if (line.length() > 0 && f.stringWidth(line + " " + word) > w) {
				lines.addElement(line);
				line = word;
			} else {
				line = line.length() == 0 ? word : line + " " + word;
			}
		}
		lines.addElement(line);
		return lines;
	}

	/** Draws a message in a box in the middle of the display, its words wrapped to the box. */
	private static void paintMessage(Graphics g, String text) {
		javax.microedition.lcdui.Font f = Images.font;
		int w = screenWidth - 16;
		Vector lines = wrap(text, f, w - 8);
		int h = lines.size() * f.getHeight() + 8;
		int y = (screenHeight - h) / 2;
		g.setColor(0xFFFFEE);
		g.fillRect(8, y, w, h);
		g.setColor(0x666666);
		g.drawRect(8, y, w - 1, h - 1);
		g.setColor(0x000000);
		g.setFont(f);
		for (int i = 0; i < lines.size(); i++) {
			g.drawString((String) lines.elementAt(i), screenWidth / 2, y + 4 + i * f.getHeight(), Graphics.TOP | Graphics.HCENTER);
		}
	}

	/** The canvas of the host. */
	private static final class HostCanvas extends Canvas implements CommandListener {
		HostCanvas() {
			setFullScreenMode(true);
		}

		protected void sizeChanged(int w, int h) {
			screenWidth = w;
			screenHeight = h;
			layoutWidth = w;
			layoutHeight = h - Softkeys.getHeight();
			if (instance.current != null) {
				instance.current.invalidate();
			}
		}

		protected void showNotify() {
			sizeChanged(getWidth(), getHeight());
			if (instance.repaintPending) {
				instance.repaintPending = false;
			}
		}

		protected void paint(Graphics g) {
			if (screenHeight == 0) {
				sizeChanged(getWidth(), getHeight());
			}
			instance.paintHost(g);
		}

		protected void keyPressed(int keyCode) {
			BaseView view = instance.current;
			if (view == null) {
				return;
			}
			if (instance.messageUntil == Long.MAX_VALUE) {
				instance.stopBusy();
				return;
			}
			if (keyCode == Softkeys.LEFT) {
				Softkeys.left(view);
			} else if (keyCode == Softkeys.RIGHT) {
				Softkeys.right(view);
			} else if (!view.handleKey(keyCode) && (keyCode == Softkeys.BACK)) {
				view.onBack();
			}
			repaint();
		}

		protected void keyRepeated(int keyCode) {
			int action = getGameAction(keyCode);
			if (action == UP || action == DOWN) {
				keyPressed(keyCode);
			}
		}

		protected void pointerPressed(int x, int y) {
			pointerEvent(x, y, 0);
		}

		protected void pointerDragged(int x, int y) {
			pointerEvent(x, y, 2);
		}

		protected void pointerReleased(int x, int y) {
			pointerEvent(x, y, 3);
		}

		private void pointerEvent(int x, int y, int type) {
			BaseView view = instance.current;
			if (view == null) {
				return;
			}
			if (y >= screenHeight - Softkeys.getHeight()) {
				if (type == 3) {
					if (x < screenWidth / 3) {
						Softkeys.left(view);
					} else if (x > screenWidth * 2 / 3) {
						Softkeys.right(view);
					}
				}
			} else {
				view.pointer(x, y, type);
			}
			repaint();
		}

		public void commandAction(Command c, Displayable d) {
		}
	}
}
