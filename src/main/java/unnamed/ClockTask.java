package unnamed;

import Main.MORANGE;

/** Timer task that updates MORANGE.clock and repaints the current view. */
public final class ClockTask extends java.util.TimerTask {

	public void run() {
		MORANGE.instance.updateClock();
		Layout2 view = Layout2.instance.current;
		if (view != null) {
			view.refresh();
		}
	}
}
