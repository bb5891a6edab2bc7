package unnamed;

import java.util.TimerTask;
import java.util.Vector;

/** Redraws the chats that show a typing mark every second, until the mark times out. */
public final class TypingTicker extends TimerTask {

	private final Vector screens = new Vector();

	public void start() {
		new java.util.Timer().schedule(this, 1000, 1000);
	}

	public void register(ChatScreen screen) {
		if (!screens.contains(screen)) {
			screens.addElement(screen);
		}
	}

	public void unregister(ChatScreen screen) {
		screens.removeElement(screen);
		screen.requestRepaint();
	}

	public void run() {
		for (int i = screens.size() - 1; i >= 0; i--) {
			ChatScreen screen = (ChatScreen) screens.elementAt(i);
			if (!screen.isTypingVisible()) {
				screens.removeElementAt(i);
			}
			screen.requestRepaint();
		}
	}
}
